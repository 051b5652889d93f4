/*
 * Runs the log-sending steps on a SendLogs activity. Message 1 registers a callback with the app,
 * and that callback later posts message 3 with a file path or message 2 with a dialog id to
 * activity.handler4. Message 3 closes progress dialog 23, starts a send intent with the zipped
 * logs attached and finishes the activity. Message 2 closes the progress dialog and shows the
 * requested one. Both are ignored once the activity's cancelled flag is set.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.R;

class SendLogsHandler extends Handler {
    final SendLogs activity;

    SendLogsHandler(SendLogs sendlogs) {
        super();
        activity = sendlogs;
    }

    private void requestLogs() {
        // The result arrives later through SendLogsResultCallback, not as a return value.
        activity.app.addPrimaryListener(activity.handler4, new SendLogsResultCallback(this));
    }

    /**
     * s is appended unencoded to a content URI under the file provider authority. The message body
     * lists the client version, device model, OS release and SDK level with codename.
     */
    private void sendLogsEmail(String s) {
        StringBuffer stringbuffer = new StringBuffer();

        stringbuffer
                .append("\n\n Client Version: ").append(activity.getResources().getString(R.string.general_binary_version));

        stringbuffer
                .append("\n Model: ").append(android.os.Build.MODEL);

        stringbuffer
                .append("\n OS Version: ").append(android.os.Build.VERSION.RELEASE);

        stringbuffer
                .append("\n SDK Version: ").append(android.os.Build.VERSION.SDK_INT + " (" + Build.VERSION.CODENAME + ")");

        stringbuffer.append("\n");

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.pelvitec.provider.file");
        builder.appendEncodedPath(s);
        Uri uri = builder.build();

        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra(
                "android.intent.extra.EMAIL",
                new String[]{activity
                        .getString(R.string.general_sendlogs_email)}

        );

        intent.putExtra(
                "android.intent.extra.TEXT", stringbuffer
                        .toString()
        );
        intent.putExtra("android.intent.extra.SUBJECT", "System Logs");
        intent.putExtra("android.intent.extra.STREAM", uri);
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
        // attached content URI.
        intent.setFlags(1 | intent.getFlags());
        intent.setType("application/zip");
        activity.startActivity(intent);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            default:
                break;

            case 1:
                requestLogs();
                break;

            case 3:
                // A result arriving after the user abandoned the request leaves the activity open
                // and sends nothing.
                if (!activity.cancelled) {
                    activity.dismissDialog(23);
                    sendLogsEmail((String) message.obj);
                    activity.finish();
                }
                break;

            case 2:
                // arg1 holds the id of the dialog to show; the isFinishing check avoids showing it
                // on a closing activity.
                if (!activity.cancelled && !activity.isFinishing()) {
                    activity.dismissDialog(23);
                    activity.showDialog(message.arg1);
                }
                break;
        }
    }
}

/*
 * Indeterminate progress dialog shown while logs are gathered. Its title and its one-moment
 * message come from the SendLogs activity's string resources.
 */
package com.pelvitec.Z7.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.pelvitec.Z7.R;

class SendLogsProgressDialog extends ProgressDialog {
    final SendLogs activity;

    SendLogsProgressDialog(SendLogs sendlogs, Context context) {
        super(context);
        activity = sendlogs;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setIndeterminate(true);
        setMessage(activity.getString(R.string.prov_one_moment));
        setTitle(activity.getString(R.string.settings_send_logs));
    }
}

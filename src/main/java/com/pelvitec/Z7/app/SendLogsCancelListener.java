/*
 * Button handler for SendLogs dialogs that cancels the dialog, which also runs any cancel listener
 * set on that dialog.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class SendLogsCancelListener implements DialogInterface.OnClickListener {
    final SendLogs activity;

    SendLogsCancelListener(SendLogs sendlogs) {
        activity = sendlogs;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}

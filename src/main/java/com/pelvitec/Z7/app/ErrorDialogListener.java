/*
 * Closes things down when an error dialog is clicked. For error code 60 it kills the whole app
 * process; for any other code it only finishes the error activity.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.os.Process;

class ErrorDialogListener implements DialogInterface.OnClickListener {
    
    final ErrorActivity activity;
    final int errorCode;
    
    ErrorDialogListener(final ErrorActivity activity, final int errorCode) {
        this.activity = activity;
        this.errorCode = errorCode;
    }
    
    public void onClick(final DialogInterface dialog, final int which) {
        // error 60 terminates the whole process
        if (errorCode == 60) {
            // Killing the process ends everything running in it, not just this screen.
            Process.killProcess(Process.myPid());
        } else {
            activity.finish();
        }
    }
    
}

/*
 * Dialog click listener that, whichever button is pressed, registers the stored handler and result
 * callback with the activity's app through addPrimaryListener.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.os.Handler;

import com.pelvitec.Z7.service2.RemoteResultCallback;

class CallbackDialogClickListener implements DialogInterface.OnClickListener {
    final Z7AppBaseActivity activity;
    final Handler handler;
    final RemoteResultCallback callback;
    
    CallbackDialogClickListener(Z7AppBaseActivity activity, Handler handler, RemoteResultCallback callback) {
        this.activity = activity;
        this.handler = handler;
        this.callback = callback;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        // Each click adds the pair again; any duplicate check is left to addPrimaryListener.
        activity.app.addPrimaryListener(this.handler, this.callback);
    }
}

/*
 * On a dialog click, flags the activity as having a resume pending, then asks it to make its
 * account ready with the stored handler, callback and request code.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.os.Handler;

import com.pelvitec.Z7.service2.RemoteResultCallback;

class ActivityDialogClickListener implements DialogInterface.OnClickListener {

    final Z7AppBaseActivity activity;
    final Handler handler;
    final RemoteResultCallback callback;
    final int requestCode;
    
    ActivityDialogClickListener(Z7AppBaseActivity activity, Handler handler, RemoteResultCallback callback, int requestCode) {
        this.activity = activity;
        this.handler = handler;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The flag is set before the call, so it is already true while ensureAccountReady runs.
        activity.resumePending = true;
        activity.ensureAccountReady(handler, callback, requestCode);
    }
}

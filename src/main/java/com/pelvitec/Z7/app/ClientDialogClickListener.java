/*
 * Dialog click listener that resumes a paused client account session, then registers the stored
 * handler and result callback with the activity's app as a primary listener.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.os.Handler;

import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class ClientDialogClickListener implements DialogInterface.OnClickListener {
    final Z7AppBaseActivity activity;
    final ClientAccount clientSession;
    final Handler handler;
    final RemoteResultCallback callback;

    ClientDialogClickListener(Z7AppBaseActivity activity, ClientAccount clientSession, Handler handler, RemoteResultCallback callback) {
        this.activity = activity;
        this.clientSession = clientSession;
        this.handler = handler;
        this.callback = callback;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Unpausing comes first, so the session is already resumed by the time addPrimaryListener
        // runs.
        clientSession.unpause();
        activity.app.addPrimaryListener(handler, callback);
    }
}

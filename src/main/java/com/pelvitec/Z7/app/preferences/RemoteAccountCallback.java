/*
 * Receives the remote preferences service as a callback result and, for the activity's account,
 * sets retention to -1 and then cancels that account's task.
 */
package com.pelvitec.Z7.app.preferences;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class RemoteAccountCallback implements RemoteResultCallback {

    final EmailAccountPreferencesActivity activity;

    RemoteAccountCallback(EmailAccountPreferencesActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public void onResult(Object result) throws RemoteException {
        // The result must be a Z7RemoteService; any other type makes this cast throw
        // ClassCastException.
        applyAccountSettings((Z7RemoteService) result);
    }

    public void applyAccountSettings(Z7RemoteService service) throws RemoteException {
        service.setRetention(activity.accountId, -1);
        service.cancelTask(activity.accountId);
    }
}

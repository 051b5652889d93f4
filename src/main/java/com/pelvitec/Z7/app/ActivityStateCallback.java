/*
 * Remote-result callback that, once handed the connected service object, asks it to clear the
 * account whose id the activity holds in pendingAccountId.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class ActivityStateCallback implements RemoteResultCallback {

    final Z7AppBaseActivity activity;
    
    ActivityStateCallback(Z7AppBaseActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onResult(Object result) throws RemoteException {
        // The result must be a Z7RemoteService; any other type fails this cast with a
        // ClassCastException.
        sendState((Z7RemoteService) result);
    }

    public void sendState(Z7RemoteService service) throws RemoteException {
        service.clearAccount(activity.pendingAccountId);
    }
    
}

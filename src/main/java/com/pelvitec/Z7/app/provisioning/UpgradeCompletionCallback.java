/*
 * Treats a remote result as a Z7RemoteService and asks it for its version, discarding the value.
 * onResult casts without a check, so any other object raises ClassCastException.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class UpgradeCompletionCallback implements RemoteResultCallback{
    final ProvUpgrade activity;

    UpgradeCompletionCallback(ProvUpgrade activity) {
        this.activity = activity;
    }


    @Override
    public void onResult(Object o) throws RemoteException {
        finishTask((Z7RemoteService) o);    
    }
    
    
    public void finishTask(Z7RemoteService result) throws RemoteException {
            result.getVersion();
    }
}

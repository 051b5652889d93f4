/*
 * Remote-result callback that removes the stored app callback from the connected service; it is
 * the counterpart of RegisterCallbackAction. No notice is sent to the callback afterward, and the
 * app field is not used.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class UnregisterCallbackAction implements RemoteResultCallback {
    final Z7App app;
    final AppCallback callback;

    UnregisterCallbackAction(Z7App app, AppCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) throws RemoteException {
        unregister((Z7RemoteService) result);
    }

    public void unregister(Z7RemoteService service) throws RemoteException {
    	service.unregisterCallback(this.callback);
    }
}

/*
 * Remote-result callback that registers an app callback with the connected service, using a null
 * filter, and then tells the callback it is registered.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.RemoteResultCallback;

import java.util.logging.Level;

class RegisterCallbackAction implements RemoteResultCallback {
    final Z7App app;
    final AppCallback callback;

    RegisterCallbackAction(Z7App app, AppCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) throws RemoteException {
        register((Z7RemoteService) result);
    }

    public void register(Z7RemoteService service) throws RemoteException {
        service.registerFilteredCallback(this.callback, null);
        // onRegistered runs only after registerFilteredCallback returns. A RemoteException from
        // registration skips it and propagates to the caller.
        this.callback.onRegistered();

        if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7App", "registerCallback " + this.callback);
    }

}

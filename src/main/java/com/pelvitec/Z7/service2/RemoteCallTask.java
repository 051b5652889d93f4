/*
 * Runs, from a Message, a callback with the holder's service on the target handler's thread. A
 * RemoteException is logged at SEVERE instead of being rethrown.
 */
package com.pelvitec.Z7.service2;

import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class RemoteCallTask implements Runnable {
    final ServiceHolder holder;
    final RemoteResultCallback callback;
    RemoteCallTask(ServiceHolder holder,RemoteResultCallback callback) {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The service is read when the task runs, not when the message was built.
            callback.onResult(holder.service);
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.logThrown(Level.SEVERE, "ServiceHolder",
                        "Error executing remote service", e);
        }
    }

}

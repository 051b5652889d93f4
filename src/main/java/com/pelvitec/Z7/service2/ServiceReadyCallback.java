/*
 * Passes the remote service to the wrapped callback only once isRunning reports true. Until then,
 * it rechecks every 900 ms through a RetryTask. After 20 retries, it logs a warning and stops
 * without calling the callback.
 */
package com.pelvitec.Z7.service2;

import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.preferences.common.Z7RemoteService;

import java.util.logging.Level;

public class ServiceReadyCallback implements RemoteResultCallback {
    private RemoteResultCallback callback;
    public ServiceReadyCallback(ServiceHolder self, RemoteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object remoteObject) throws RemoteException {
        deliverWhenReady((Z7RemoteService) remoteObject);
    }

    /**
     * Counts failed readiness checks on this instance; the 21st failure ends the retries.
     */
    private int retryCount = 0;

    public void deliverWhenReady(final Z7RemoteService remoteObject) throws RemoteException {
        if (remoteObject.isRunning()) {
            callback.onResult(remoteObject);
        } else {
            retryCount++;

            // Example: the 21st not-running check raises retryCount to 21, which exceeds 20, so
            // only the warning is logged.
            if (retryCount > 20) {
                if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, "UsingRemoteAfter",
                        "Service init took too long");
            } else { // try again after a short delay
                // new Handler() uses the current thread's looper, so the retry runs on the same
                // thread as this check.
                Handler handler = new Handler();
                handler.postDelayed(new RetryTask(this, remoteObject), 900L);
            }
        }
    }

}

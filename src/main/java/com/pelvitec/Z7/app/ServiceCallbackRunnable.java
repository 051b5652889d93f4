/*
 * Runnable posted by AppCallback.onCallback2 that hands the stored service callback to the owner's
 * onServiceCallback on the handler's thread.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.preferences.common.Z7ServiceCallback;

class ServiceCallbackRunnable implements Runnable {

    final AppCallback owner;
    final Z7ServiceCallback callback;

    ServiceCallbackRunnable(AppCallback owner, Z7ServiceCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void run() {
        owner.onServiceCallback(callback);
    }
}

/*
 * Runs ServiceReadyCallback.deliverWhenReady again with the same service object. Any
 * RemoteException from that call is caught and dropped.
 */
package com.pelvitec.Z7.service2;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;

class RetryTask implements Runnable {
    final ServiceReadyCallback owner;
    final Z7RemoteService result;

    RetryTask(ServiceReadyCallback owner,Z7RemoteService remoteObject) {
        this.owner = owner;
        this.result = remoteObject;
    }

    @Override
    public void run() {
        try {
            owner.deliverWhenReady(result);
        } catch (RemoteException e) {
        }
    }

}

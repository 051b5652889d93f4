/*
 * Receives the remote service through onResult and casts it to Z7RemoteService. It then passes the
 * stored AttachmentDownloadListener to that service's unregisterCallback.
 * AttachmentDownloadListener.requestService creates it with itself as the listener.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;

import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.preferences.common.Z7RemoteService;

class ListenerRegistrationCallback implements RemoteResultCallback {

    final AttachmentDownloadListener listener;

    ListenerRegistrationCallback(AttachmentDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Object result) throws RemoteException {
        register((Z7RemoteService) result);
    }

    public void register(Z7RemoteService remote) throws RemoteException {
        remote.unregisterCallback(listener);
    }
}

/*
 * Passes the online flag to the remote service's setBusy once the service is bound, then notifies
 * the optional callback with null.
 */
package com.pelvitec.Z7.a.im;

import android.os.RemoteException;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.service2.ResultCallback;

class SetOnlineCallback implements RemoteResultCallback {
    final InstantMessagingServiceImpl owner;
    final boolean                    online;
    final ResultCallback        callback;

    SetOnlineCallback(InstantMessagingServiceImpl owner, boolean online, ResultCallback callback) {
        this.owner = owner;
        this.online = online;
        this.callback = callback;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        applyOnline((InstantMessagingApi) service);
    }

    // @formatter:off

    public void applyOnline(InstantMessagingApi service) throws RemoteException {
        try {
            // The finally block makes the callback fire even if setBusy throws. The
            // RemoteException still propagates afterwards, and the null result is the same either
            // way.
            service.setBusy(online);
        } finally {
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
    // @formatter:on
}

/*
 * Fetches the account's IM presence from the bound remote service and hands it to the caller as an
 * ImServiceRequest. The service holder calls onResult with the bound service object, which is cast
 * to InstantMessagingApi and passed to applyGetPresence. The account id comes from the owning
 * InstantMessagingServiceImpl.
 */
package com.pelvitec.Z7.a.im;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.service2.ResultCallback;

import java.util.logging.Level;

class GetPresenceCallback implements RemoteResultCallback {
    final InstantMessagingServiceImpl owner;
    final ResultCallback                     callback;

    GetPresenceCallback(InstantMessagingServiceImpl owner, ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResult(Object service) {
        applyGetPresence((InstantMessagingApi) service);
    }

    // @formatter:off

    public void applyGetPresence(InstantMessagingApi service) {
        try {
            // Any exception here or while reading the presence lands in the catch block, including
            // a null presence, so a non-null caller callback still gets exactly one result.
            Z7ImPresence presence = service.getPresence(owner.accountId);
            if (callback != null) {
                callback.onResult(new ImServiceRequest(
                        presence.getStatus(),
                        presence.getStatusMessage(), false));
            }
        } catch (Exception e) {
            // @formatter:off
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "InstantMessagingServiceImpl",
                        e.getMessage(), e);
            }
            // @formatter:on
            if (callback != null) {
                // The failure result has status 7, no message and the same false flag as the
                // success path.
                callback.onResult(new ImServiceRequest(7, null, false));
            }
        }
    }
    // @formatter:on
}

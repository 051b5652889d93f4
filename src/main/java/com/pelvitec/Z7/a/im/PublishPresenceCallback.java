/*
 * Publishes a presence by passing the PresenceInfo's status code, text and online flag to the
 * remote service's sendMessage for the owner's account. It then reports true to the optional
 * callback on success, or false on any exception. onResult receives the bound service object from
 * the service holder and casts it to InstantMessagingApi.
 */
package com.pelvitec.Z7.a.im;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.service2.ResultCallback;

import java.util.logging.Level;

class PublishPresenceCallback implements RemoteResultCallback {
    final InstantMessagingServiceImpl owner;
    final PresenceInfo                presence;
    final ResultCallback                     callback;

    PublishPresenceCallback(InstantMessagingServiceImpl owner, PresenceInfo presence,
            ResultCallback callback) {
        this.owner = owner;
        this.presence = presence;
        this.callback = callback;
    }

    @Override
    public void onResult(Object service) {
        applyPresence((InstantMessagingApi) service);
    }

    // @formatter:off

    public void applyPresence(InstantMessagingApi service) {
        try {
            // The PresenceInfo getters are called only now, when the bound service runs this
            // callback, not when publishPresence queued it.
            service.sendMessage(owner.accountId,
                    presence.getStatusCode(),
                    presence.getStatusText(),
                    presence.isOnline());
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            // @formatter:off
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "InstantMessagingServiceImpl",
                        e.getMessage(), e);
            }
            // @formatter:on
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    // @formatter:on
}

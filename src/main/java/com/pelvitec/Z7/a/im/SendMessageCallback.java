/*
 * Delivers a roster action for the owner's account by passing the recipient and the action's
 * string form to the remote service's addContact. onResult gets the bound service object, casts it
 * to InstantMessagingApi and calls applySendMessage. Exceptions are logged at SEVERE and swallowed
 * rather than passed on.
 */
package com.pelvitec.Z7.a.im;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.service2.ResultCallback;

import java.util.logging.Level;

class SendMessageCallback implements RemoteResultCallback {
    final InstantMessagingServiceImpl owner;
    final String                     recipient;
    /**
     * Sent as its toString() text; nothing else of the RosterAction reaches the service.
     */
    final RosterAction               message;
    final ResultCallback               callback;

    SendMessageCallback(InstantMessagingServiceImpl owner, String recipient, RosterAction message,
            ResultCallback callback) {
        this.owner = owner;
        this.recipient = recipient;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onResult(Object service) {
        applySendMessage((InstantMessagingApi) service);
    }

    // @formatter:off

    public void applySendMessage(InstantMessagingApi service) {
        try {
            // message.toString() runs inside the try, so a null message is also logged and
            // swallowed instead of escaping.
            service.addContact(owner.accountId, recipient, message.toString());
        } catch (Exception e) {
            // @formatter:off
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "InstantMessagingServiceImpl",
                        e.getMessage(), e);
            }
            // @formatter:on
        }
        // Reached on success and failure alike, so the caller always gets onResult(null) and
        // cannot tell the two apart.
        if (callback != null) {
            callback.onResult(null);
        }
    }
    // @formatter:on
}

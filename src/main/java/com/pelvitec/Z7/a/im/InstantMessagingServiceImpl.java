/*
 * Turns each InstantMessagingService call into a one-shot RemoteResultCallback object and queues
 * it with the ServiceHolder, which runs it on the given Handler once the remote service is bound.
 * Every callback keeps a reference to this instance and reads accountId from it, so all calls made
 * through one instance target the same account. No method here waits for the outcome; results
 * reach the caller only through its ResultCallback, and setContactVisible takes none.
 */
package com.pelvitec.Z7.a.im;

import android.content.Context;
import android.os.Handler;

import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.service2.ResultCallback;
import com.pelvitec.Z7.service2.ServiceHolder;

/**
 * Implements the InstantMessagingService interface by forwarding the calls to
 * the remote service once it is bound.
 */
public class InstantMessagingServiceImpl implements InstantMessagingService {

    /**
     * Package-private so the callback classes in this package can read it when they run.
     */
    final int              accountId;

    private final Context  context;

    private final Handler  handler;

    private final ServiceHolder service;

    public InstantMessagingServiceImpl(int accountId, Context context, Handler handler,
            ServiceHolder service) {
        this.accountId = accountId;
        this.context = context;
        this.handler = handler;
        this.service = service;
    }

    @Override
    public void setOnline(boolean online, ResultCallback callback) {
        service.sendWhenBound(handler, new SetOnlineCallback(this, online, callback));
    }

    @Override
    public void sendMessage(String recipient, RosterAction message, ResultCallback callback) {
        service.sendWhenBound(handler, new SendMessageCallback(this, recipient, message, callback));
    }

    @Override
    public void getPresence(ResultCallback callback) {
        service.sendWhenBound(handler, new GetPresenceCallback(this, callback));
    }

    @Override
    public void publishPresence(PresenceInfo presenceInfo, ResultCallback callback) {
        service.sendWhenBound(handler, new PublishPresenceCallback(this, presenceInfo, callback));
    }

    @Override
    public void setContactVisible(String contactId, boolean visible) {
        service.sendWhenBound(handler, new SetContactVisibleCallback(this, contactId, visible));
    }
}

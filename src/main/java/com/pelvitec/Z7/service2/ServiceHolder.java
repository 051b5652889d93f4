package com.pelvitec.Z7.service2;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.preferences.common.Z7RemoteService;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Binds to a remote service through a {@link ServiceConnector} and holds the
 * resulting interface. Messages sent before the connection is up are queued
 * and delivered once it is established.
 */

public class ServiceHolder {
    /**
     * Null until connected and again after a disconnect; read without the lock in several places.
     */
    protected Object service;
    final ServiceConnector connector;
    final Context context;

    // messages waiting for the service connection
    ArrayList pendingMessages = new ArrayList();

    public ServiceHolder(Context context, ServiceConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    /**
     * A null result still triggers a bind, so callers may retry later.
     */
    public Object getService() {
        if (service == null) {
            enqueue(null);
        }
        return service;
    }

    public boolean isConnected() {
        synchronized(pendingMessages) {
            return service != null;
        }
    }

    private final ServiceConnection connection = new HolderConnection(this);

    /**
     * Sends the call to the handler right away if the service is bound,
     * otherwise queues it until the connection is established.
     */
    public void sendWhenBound(Handler handler, RemoteResultCallback remoteCall) {
        Message message = obtainMessage(handler, remoteCall);

        // The check is inside the lock, so a message is either sent or queued before the
        // pending messages are delivered.
        synchronized (pendingMessages) {
            if (service != null) message.sendToTarget();
            else enqueue(message);
        }
    }

    boolean connecting;

    /**
     * A null message only starts binding; the connecting flag keeps repeat calls from binding
     * twice.
     */
    private void enqueue(Message message){
        synchronized (pendingMessages) {
            if (message!=null) {
                pendingMessages.add(message);
            }
            if (!connecting) {
                connecting = true;
                if (Z7Logger.isLoggable(Level.FINEST))
                    Z7Logger.log(Level.FINEST, "ServiceHolder", "start Z7Service "
                    + Z7RemoteService.class.getName());
                connector.bind(connection);
            }
        }
    }

    private Message obtainMessage(Handler handler,
            RemoteResultCallback remoteCall) {
        // The message carries a task that reads the service at run time, not at enqueue time.
        return Message.obtain(handler, new RemoteCallTask(this, remoteCall));
    }
}

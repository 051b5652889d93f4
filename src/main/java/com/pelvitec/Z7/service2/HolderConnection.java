/*
 * Receives bind callbacks for a ServiceHolder. On connect, it converts the binder through the
 * holder's connector, stores it, and sends every message queued while connecting. On disconnect,
 * it unbinds and resets the holder, so the next request binds again.
 */
package com.pelvitec.Z7.service2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.ArrayList;
import java.util.logging.Level;

class HolderConnection implements ServiceConnection {
/**
 * Convert remote service to its interface and send the messages currently
 * being deferred.
 */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "ServiceHolder", "onServiceConnected " + name);

        // Sharing the pendingMessages lock with ServiceHolder.enqueue keeps a message from being
        // added after the flush and then left in the list.
        synchronized (holder.pendingMessages) {
            holder.service = holder.connector.asInterface(service);
            holder.connecting = false;
            // Messages go out in the order they were queued, each to the Handler it was obtained
            // for.
            for (Message message : (ArrayList<Message>) holder.pendingMessages) message.sendToTarget();
            holder.pendingMessages.clear();
        }
    }

    final ServiceHolder holder;

    HolderConnection(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "ServiceHolder", "onServiceDisconnected() " + name);

        // With service null and connecting false, the next getService or sendWhenBound call starts
        // a fresh bind.
        holder.context.unbindService(this);

        holder.service = null;
        holder.connecting = false;
    }
}

/*
 * Tracks whether one account endpoint is online or offline, reports that status to the server
 * through the transport, and holds outgoing messages while offline. connect attaches the endpoint
 * to the shared EndpointConnectionManager, which starts the host connection, then sends an online
 * status and flushes queued messages. disconnect only sends an offline status; the detach waits
 * for the server's answer, failure or timeout, and then happens either at once or, when
 * immediateSend is set, after the inactivity timer runs InactivityDisconnectTask, which calls
 * reapplyState. A status that cannot go out because the manager is not connected yet is marked
 * deferred and sent from onConnected.
 */
package com.pelvitec.endpoint;

import android.os.Message;

import com.pelvitec.Z7.common.util.ValueSource;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A class representing connection state for a single account endpoint.
 * Simple connection/disconnection calls determine what statuses are sent to the
 * server. A more complex operation is a delayed disconnection. In that case
 * queued messages are still sent and the endpoint is detached once the
 * inactivity timer fires.
 */
public class EndpointState
        implements ConnectionListener, ResponseListener {

    /**
     * Messages held while offline, guarded by synchronizing on the list itself; emptied by
     * flushQueue.
     */
    private final List messageQueue = new ArrayList();
    private final InactivityCallback inactivityCallback;

    /**
     * Sent with every status and used by ServiceEndpointState to look up its EAS session.
     */
    protected byte account;

    /**
     * Starts OFFLINE, so the first connect always attaches.
     */
    private EndpointStatus state = EndpointStatus.OFFLINE;
    /**
     * While null, sendStatus reports nothing to the server.
     */
    private TransportAddress endpoint;

    /**
     * Set from outside through {@link #setStatusPending(boolean)}.
     */
    private boolean statusPending;

    /**
     * A flag indicating status messages should be sent immediately or postponed
     * until inactivity process kicks in.
     */
    private boolean immediateSend;

    /**
     * Set to true to indicate that status has been deferred until the
     * connection with push channel is up.
     */
    private boolean statusDeferred;

    // --------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------

    public EndpointState(
            ConnectionListener parentConnection,
            EndpointConnectionManager connectionManager,
            ValueSource valueSource,
            InactivityHandler inactivityHandler) {
        this.parentConnection = parentConnection;
        this.connectionManager = connectionManager;
        // Registered inactive, so no timer runs until startInactivityTimer calls resetTimer; the
        // task it wraps calls reapplyState on this object.
        this.inactivityCallback = inactivityHandler.addCallback(
                "accountInactivity",
                valueSource,
                new InactivityDisconnectTask(this),
                false);
    }

    public void connect() {

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "Connecting " + this);
        }
        // Cancels a timer left by an earlier disconnect(false), even when already online, so that
        // a delayed detach cannot follow a reconnect.
        cancelInactivityTimer();

        if (state == EndpointStatus.ONLINE) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "Connection skipped - already connected.");
            }
        } else {
            state = EndpointStatus.ONLINE;
            // Clears a delayed-send flag left by a previous disconnect or high-priority message.
            immediateSend = false;

            // Attaching first lets the manager start the host before the status goes out; if it is
            // not connected yet, sendStatus marks the status deferred.
            applyState();
            sendStatus(true);
            flushQueue();
        }
    }

    public void stop() {
        // Detaches directly, leaving state unchanged and sending no status.
        detach();
    }

    public TransportAddress getEndpoint() {
        return endpoint;
    }

    // The names the callers use for getEndpoint, sendMessage and isOnline.

    public TransportAddress getAddress() {
        return endpoint;
    }

    public TransportAddress getConnectionKey() {
        return endpoint;
    }

    public TransportAddress getSessionId() {
        return endpoint;
    }

    public void handleIncomingMessage(Message message, boolean highPriority) {
        sendMessage(message, highPriority);
    }

    public boolean isConnectionActive() {
        return isOnline();
    }

    // The names the callers use for connect, disconnect and getSender: push enabled (start), push
    // disabled (requestConnection), a ping registration made (refresh) or the last one removed
    // (setActive).

    public void start() {
        connect();
    }

    public void refresh() {
        connect();
    }

    public void requestConnection(boolean immediate) {
        disconnect(immediate);
    }

    public void setActive(boolean immediate) {
        disconnect(immediate);
    }

    public TransportStreamFactory getContentService() {
        return getSender();
    }

    public void setEndpoint(TransportAddress endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isOffline() {
        return state == EndpointStatus.OFFLINE;
    }

    /**
     * Disconnects the endpoint.
     */
    public void disconnect(boolean immediate) {

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "Disconnecting " + this + "; immediate: " + immediate);
        }
        // Calling disconnect twice sends the offline status only once.
        if (state == EndpointStatus.OFFLINE) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "Disconnection skipped - already disconnected.");
            }
        } else {
            state = EndpointStatus.OFFLINE;
            // Example: disconnect(false) sets immediateSend to true, so the status answer starts
            // the inactivity timer; disconnect(true) sets it false, so the answer detaches right
            // away.
            immediateSend = !immediate;
            // Detach is not done here; it follows in onStatusReceived.
            sendStatus(false);
        }
    }

    final void reapplyState(boolean immediate) {
        // Re-runs attach or detach for the current state; called by onStatusReceived and by
        // InactivityDisconnectTask when the timer fires.
        applyState();
    }

    public boolean isOnline() {
        return state == EndpointStatus.ONLINE;
    }

    public boolean isSendPending() {
        // True while online, or while offline with a delayed disconnect or high-priority message
        // outstanding.
        return immediateSend || isOnline();
    }

    // --------------------------------------------------------------
    //  Connection functionality
    // --------------------------------------------------------------

    private void applyState() {
        switch (state) {
        case ONLINE:
            attach();
            break;

        case OFFLINE:
            detach();
            break;
        }
    }

    protected void attach() {
        // The connection is acquired before the parent is told, so the parent sees a started host.
        connectionManager.addConnection(this);
        parentConnection.onConnected();
    }

    protected void detach() {
        connectionManager.removeConnection(this);
        parentConnection.onDisconnected();
    }

    public void sendStatus(boolean connected) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Sending " + (connected ? "online" : "offline")
                    + " status for " + this);
        }

        // Skipped statuses are not queued; only the flag is kept, and onConnected resends the
        // current state.
        if (!connectionManager.isConnected()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Sending status skipped - not connected yet.");
            }
            statusDeferred = true;
            return;
        }
        statusDeferred = false;

        if (endpoint != null) {
            // Passing this as listener routes the server's answer into onNack, onSuccess or
            // onTimeout; the last argument is true for an offline status.
            connectionManager.getService().getTransport().sendStatus(account, endpoint, this,
                    Task.nextId(), true, false, !connected);
        }
    }

    public void sendLogoutStatus() {
        // Passes null instead of this as listener, so no answer reaches onStatusReceived.
        connectionManager.getService().getTransport().sendStatus(account, endpoint, null, Task.nextId(), false, false, !isOnline());
    }

    public void sendMessage(Message message,
                            boolean highPriority) {

        // Online messages bypass the queue and go to their Handler through Message.sendToTarget.
        if (isOnline()) {
            message.sendToTarget();
            return;
        }

        synchronized (messageQueue) {
            messageQueue.add(message);
        }

        // A high-priority message flushes the whole queue, earlier messages included, and sets
        // immediateSend, so the next offline status answer starts the timer instead of detaching.
        if (highPriority) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, TAG, "High priority message detected for " + this);
            }

            // Send as soon as the transport is up
            immediateSend = true;
            flushQueue();
        }
    }

    @Override
    public void onConnected() {
        // Sends only if online or if an earlier status was deferred; a deferred status while
        // offline is sent as offline.
        if (isOnline() || statusDeferred) {
            sendStatus(isOnline());
        }
        flushQueue();
    }

    @Override
    public void onDisconnected() {
        // Without this flag, the next status answer while offline detaches at once rather than
        // starting the timer.
        immediateSend = false;
    }

    private void flushQueue() {
        synchronized (messageQueue) {
            // Sends in insertion order under the queue lock, then clears, so no message is sent
            // twice.
            for (Object o : messageQueue) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, TAG, "Sending from queue "
                            + o);
                }
                ((Message) o).sendToTarget();
            }
            messageQueue.clear();
        }
    }

    private void startInactivityTimer() {
        // Each call restarts the delay from now; nothing happens while online or without
        // immediateSend.
        if (immediateSend && isOffline()) {
            inactivityCallback.resetTimer();
        }
    }

    private void cancelInactivityTimer() {
        inactivityCallback.cancel();
    }

    /**
     * Starts the inactivity timer if the endpoint is offline with a send pending.
     */
    public void checkInactivity() {
        startInactivityTimer();
    }

    public TransportStreamFactory getSender() {
        return connectionManager.getService().getTransport();
    }

    // --------------------------------------------------------------
    //  Properties
    // --------------------------------------------------------------

    public void setState(
            EndpointStatus state) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Set state " + state + " for " + this);
        }

        EndpointStatus originalState = this.state;

        this.state = state;
        // Attach or detach runs only on an actual change, and no status is sent.
        if (originalState != this.state) {
            applyState();
        }
    }

    public void setAccount(
            byte account) {
        this.account = account;
    }

    public void setStatusPending(boolean statusPending) {
        this.statusPending = statusPending;
    }

    // --------------------------------------------------------------
    //  Response listeners
    // --------------------------------------------------------------

    /**
     * System event transmitting statuses has failed.
     */
    @Override
    public void onNack(TransportAddress sender,
                       Object context,
                       byte reasonCode) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Sending status failed for " + this
                    + "; reasonCode: " + reasonCode);
        }
        // Failure, success and timeout are handled alike; each moves a pending disconnect forward.
        onStatusReceived();
    }

    /**
     * System event indicating success of sending statuses.
     */
    @Override
    public void onSuccess(TransportAddress endpoint,
                          Object context) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Sending status succeeded for " + this);
        }
        onStatusReceived();
    }

    /**
     * System event indicating sending statuses has timed out.
     */
    @Override
    public void onTimeout(TransportAddress endpoint,
                          Object context) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Sending status timed out for " + this);
        }

        onStatusReceived();
    }

    private void onStatusReceived() {
        if (isOffline()) {
            // Nothing happens when online; offline either detaches now or waits for the timer,
            // depending on immediateSend.
            if (!immediateSend) {
                /*
                 * If the endpoint no longer is connected, close the transport.
                 */
                reapplyState(true);
            } else {
                startInactivityTimer();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EndpointState { ");
        sb.append("account=").append(account).append(' ');
        sb.append("endpoint=").append(endpoint).append(' ');
        sb.append("state=").append(state);
        return sb.append(" }").toString();
    }


    // --------------------------------------------------------------
    //  Attributes
    // --------------------------------------------------------------

    private static final String TAG = "EndpointState";

    /**
     * Told of every attach and detach, after the connection manager.
     */
    private final ConnectionListener parentConnection;
    private final EndpointConnectionManager connectionManager;
}

/*
 * Keeps the host connection running only while at least one listener needs it: the host is started
 * while the list holds any listener and stopped once it is empty. The manager registers itself
 * with the host's transport status when constructed and forwards each connect or disconnect event
 * to every registered listener. EndpointState objects register here when they attach, and they
 * reach the transport through getService.
 */
package com.pelvitec.endpoint;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.connection.TransportConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A class managing the state of the connection. Multiple connection
 * settings can be associated with a single host connection manager.
 * In such case the connection is active as soon as the first connection
 * listener is added. It is released only when all connection listeners
 * are removed.
 */
public class EndpointConnectionManager implements ConnectionListener {

    private static final String TAG = "EndpointConnectionManager";

    private final ConnectionManager host;
    /**
     * Registered listeners in insertion order, each held at most once; its size is what decides
     * between host.start and host.stop.
     */
    private final List connections = new ArrayList();

    public EndpointConnectionManager(ConnectionManager host) {
        this.host = host;
        // Subscribes to the host's transport events from the start, so onConnected and
        // onDisconnected can reach listeners added later.
        this.host.getTransportStatus().addListener(this);
    }


    public void addConnection(ConnectionListener connection) {
        // A listener added twice is stored once, so one removeConnection call releases it.
        if (!connections.contains(connection)) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Acquired connection for " + connection);
            }
            connections.add(connection);
            updateHostState();
        }
    }

    public void removeConnection(ConnectionListener connection) {
        // Removing a listener that was never added returns false, so the host is neither started
        // nor stopped.
        if (connections.remove(connection)) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Released connection for " + connection);
            }
            updateHostState();
        }
    }

    private void updateHostState() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "Active connections count " + connections.size());
        }
        // start is called on every add or removal that leaves at least one listener; for example,
        // adding a second listener calls host.start again.
        if (!connections.isEmpty()) {
            host.start();
        } else {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "No active connections, releasing connection.");
            }
            host.stop();
        }
    }

    @Override
    public void onConnected() {
        // Iterating over an array copy lets a listener add or remove connections during the
        // callback without altering the list being walked, which an ArrayList iterator would
        // reject.
        ConnectionListener[] copy;

        // Broadcast to the users
        copy = (ConnectionListener[]) connections.toArray(
                new ConnectionListener[connections.size()]);
        for (ConnectionListener connection : copy) {
            connection.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        ConnectionListener[] copy;

        // Broadcast to the users
        copy = (ConnectionListener[]) connections.toArray(
                new ConnectionListener[connections.size()]);
        for (ConnectionListener connectionListener : copy) {
            connectionListener.onDisconnected();
        }
    }

    /**
     * Relay session of the host, through which EndpointState gets the transport it sends statuses
     * and content with.
     */
    TransportConnection getService() {
        return host.getRelaySession();
    }

    public boolean isConnected() {
        return host.isConnected();
    }
}

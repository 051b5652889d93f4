/*
 * Tracks the relay connection through the ConnectionState phases and holds Android Messages queued
 * until the state reaches CONNECTED. Each event method sets its state directly, without checking
 * the previous one. onMsisdnValidated moves to CONNECTED, notifies listeners and sends every
 * queued message. onConnectionLost returns to NOT_CONNECTED.
 */
package com.pelvitec.connection;

import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ConnectionStatus extends ConnectionListeners {
	private ConnectionState state = ConnectionState.NOT_CONNECTED;
	private final List pendingMessages = new ArrayList();

	public boolean isNotConnected() {
		return state == ConnectionState.NOT_CONNECTED;
	}

	public boolean isConnected() {
		return state == ConnectionState.CONNECTED;
	}

	public boolean isConnectedOrValidating() {
		return isConnected() || state == ConnectionState.CONNECTED_VALIDATION_PENDING;
	}

	public boolean isAuthPending() {
		return state == ConnectionState.CONNECTED_AUTH_PENDING;
	}

	public void onConnectedToRelay() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "ConnectionStatus", "Connected to relay, waiting authorization");
		}

		state = ConnectionState.CONNECTED_AUTH_PENDING;
	}

	public void onRelayAuthorized() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "ConnectionStatus", "Relay server authorized, verifying MSISDN");
		}

		state = ConnectionState.CONNECTED_VALIDATION_PENDING;
	}

	public void onMsisdnValidated() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "ConnectionStatus", "MSISDN validation finished");
		}

		markConnected();
	}

	/**
	 * Listeners are told through their onConnected callback.
	 */
	public void onConnectionLost() {
		state = ConnectionState.NOT_CONNECTED;

		notifyConnected();
	}

	private void markConnected() {
		// The guard makes repeated validation calls harmless: listeners are notified and the queue
		// flushed only on the transition into CONNECTED.
		if (state != ConnectionState.CONNECTED) {
			state = ConnectionState.CONNECTED;

			notifyDisconnected();

			// Flush pending messages queue
			flushPendingMessages();
		}
	}

	@Override
	public String toString() {
		return state.toString();
	}

	/**
	 * The message is always queued first. When already connected it goes out immediately through
	 * the flush; otherwise it waits for markConnected.
	 */
	public void queueMessage(Message msg) {
		synchronized (pendingMessages) {
			pendingMessages.add(msg);
		}

		if (isConnected()) {
			flushPendingMessages();
		}
	}

	/**
	 * Holds the queue lock while sending, so a queueMessage call on another thread waits until the
	 * list is cleared. Each message is sent once and then dropped.
	 */
	private void flushPendingMessages() {
		synchronized (pendingMessages) {
			for (Object msg : pendingMessages) {
				Message pendingMsg = (Message) msg;
				pendingMsg.sendToTarget();
			}

			pendingMessages.clear();
		}
	}

}

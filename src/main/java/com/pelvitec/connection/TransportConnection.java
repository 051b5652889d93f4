/*
 * Manages the relay socket's lifecycle on top of ClientConnection and feeds its streams to an
 * ActivityTrackingMultiplexer. connect opens the socket, hands the streams to the multiplexer,
 * starts a receiver thread when none is registered, and calls notifyDisconnected. Teardown is
 * always queued as message 9 on a Handler, so the close, the receiver join and the notifyConnected
 * call run on the looper thread. Message 15 drives a 45000 ms transport timeout check that
 * reschedules itself while the multiplexer stays idle.
 */
package com.pelvitec.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.Z7.service.LockingCallback;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ActivityTrackingMultiplexer;
import com.pelvitec.provisioning.MultiplexerContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class TransportConnection extends ConnectionListeners implements Handler.Callback {
	private final Handler handler;
	final ActivityTrackingMultiplexer transport;
	private final ClientConnection connection;
	/**
	 * Reused for every receiver thread. The thread field is volatile because the receiver reads it
	 * to decide whether it still owns the connection, while the looper thread clears it.
	 */
	Runnable receiverTask = new ReceiverRunnable(this);
	volatile Thread receiverThread;

	public TransportConnection(ClientConnection connection, ActivityTrackingMultiplexer transport, Looper looper, ServiceStatus wakeLock) {
		this.transport = transport;
		this.connection = connection;
		handler = new Handler(looper, new LockingCallback(wakeLock, this));
	}

	public ActivityTrackingMultiplexer getTransport() {
		return transport;
	}

	public boolean connect() {
		boolean connectionOpen;

		// When ClientConnection reports the socket as not broken, connect returns true without
		// reopening it or starting a receiver.
		if (connection.isClosed()) {
			connectionOpen = true;

		} else if (!connection.open()) {
			connectionOpen = false;

		} else {
			// set data streams for new socket
			try {
				DataInputStream is = connection.getInputStream();
				DataOutputStream os = connection.getOutputStream();
				// Returns false without starting a receiver or notifying listeners.
				if (is == null || os == null) {
					return false;
				}
				transport.setStreams(os, is);
			} catch (IOException err) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "TransportConnection", "setDataStreams!", err);
				}
				return false;
			}

			// create receiver thread if not exist
			if (receiverThread == null) {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "TransportConnection", "Starting Connection Receiver");
				}

				receiverThread = new Thread(receiverTask, "Receiver");

				receiverThread.start();
			} else {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "TransportConnection", "skipping thread creation?!");
				}
			}

			// Listeners learn of a successful connect through their onDisconnected hook, which is
			// where KeepAliveManager starts its keepalive checks.
			notifyDisconnected();

			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "TransportConnection", "connect - true (connected: " + connection.isClosed() + ")");
			}
			connectionOpen = true;
		}

		return connectionOpen;
	}

	/**
	 * The close runs later on the handler's looper thread, and the check in disconnect absorbs
	 * duplicate requests.
	 */
	public void requestDisconnect() {
		// kill connection
		handler.sendEmptyMessage(9);
	}

	private void disconnect() {
		// Skipped when isSocketClosed() is true, so repeated kill messages do nothing.
		if (!connection.isSocketClosed()) {
			try {
				// try to stop thread
				Thread toStop = receiverThread;

				// Clearing the field before closing tells the receiver, once its read fails, that
				// it no longer owns the connection, so it exits without queuing another
				// disconnect.
				if (receiverThread != null) {
					receiverThread = null;
				}

				connection.close();

				if (toStop != null) {
					try {
						// Waits up to one second for the receiver to finish; if it has not,
						// teardown continues anyway.
						toStop.join(1000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			} finally {
				// notifyConnected runs even if close throws, and KeepAliveManager reacts to it by
				// cancelling its alarms.
				notifyConnected();
			}
		}
	}

	public long getLastSendTime() {
		return transport.getLastActivityTime();
	}

	public long getLastReceiveTime() {
		return transport.getLastActivityMark();
	}

	public long getTransportTimeout() {
		return transport.getTimeout();
	}

	public ResultCode getTransportInfo() {
		// Sends the multiplexer's probe bytes; KeepAliveManager uses the returned ResultCode to
		// decide whether the keepalive was sent.
		return transport.sendMagicBytes();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled;

		switch (msg.what) {
		case 9: // kill connection
			disconnect();
			handled = true;
			break;

		case 15: // transport timeout check
			// The check runs only while ClientConnection reports the socket as not broken. It
			// reschedules itself only if the multiplexer is still idle afterwards.
			if (connection.isClosed()) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "TransportConnection", "processing transport timeouts");
				}

				transport.checkTimeouts();

				// Update it
				if (transport.isIdle()) {
					updateTimeoutTimer();
				}
			}

			handled = true;
			break;

		default:
			handled = false;
		}

		return handled;
	}

	public void updateTimeoutTimer() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "TransportConnection", "updateTransportTimeoutTimer()");
		}

		if (transport.isIdle()) {
			// hasMessages keeps a single pending check, so repeated calls while idle do not push
			// the deadline back: a check queued at time t still fires at t plus 45000 ms.
			if (!handler.hasMessages(15)) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "TransportConnection", "scheduled new transport timeout check");
				}

				handler.sendEmptyMessageDelayed(15, 45000);
			}
		} else {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "TransportConnection", "canceled the transport timeout check");
			}

			handler.removeMessages(15);
		}
	}

	/**
	 * Unlike updateTimeoutTimer, this never schedules a check; it only cancels one when the
	 * multiplexer is busy.
	 */
	public void cancelTimeoutTimerIfPossible() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "TransportConnection", "cancelTransportTimeoutTimerIfPossible()");
		}

		if (!transport.isIdle()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "TransportConnection", "canceled the transport timeout check");
			}

			handler.removeMessages(15);
		}
	}

	public MultiplexerContext getStatistics() {
		return transport.getContext();
	}
}

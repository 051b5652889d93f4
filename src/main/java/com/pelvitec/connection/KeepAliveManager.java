/*
 * Drives keepalive probes for a TransportConnection. Alarms and listener events post message 2 to
 * a Handler; the check asks the KeepAliveScheduler for the next delay and either rearms the
 * keepalive alarm or sends a probe. A sent probe arms a fixed 30000 ms failure alarm that onIdle
 * cancels. A failed send or an expired failure alarm records a failure with the scheduler and asks
 * the transport to disconnect. A configuration result that reports a change replaces the scheduler
 * with a new KeepAliveTimer.
 */
package com.pelvitec.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.common.util.ValueHolder;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.Z7.service.LockingCallback;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.config.ConfigCallback;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.IdleListener;

import java.util.logging.Level;

public class KeepAliveManager implements Handler.Callback, ConfigCallback, ConnectionListener, IdleListener {
	private final InactivityCallback keepAliveAlarm;
	private final InactivityCallback keepAliveFailedAlarm;
	final TransportConnection transport;
	KeepAliveScheduler scheduler;
	private final Handler handler;
	private final ServiceStatus wakeLock;
	/**
	 * Records whether this manager holds the wake lock, so repeated acquires or releases reach
	 * ServiceStatus at most once each.
	 */
	private boolean wakeLockHeld;
	private KeepAliveConfiguration configuration;

	public KeepAliveManager(TransportConnection transport, InactivityHandler alarms, Looper looper, KeepAliveConfiguration cfg, ServiceStatus wakeLock) {
		this.transport = transport;
		this.configuration = cfg;
		this.wakeLock = wakeLock;
		// LockingCallback wraps this handler, so messages 2 and 8 reach handleMessage through it.
		handler = new Handler(looper, new LockingCallback(wakeLock, this));

		// Registering here ties keepalive to transport events. TransportConnection.connect calls
		// notifyDisconnected, which starts checks through onDisconnected. Its disconnect calls
		// notifyConnected, which cancels both alarms through onConnected.
		transport.addListener(this);

		scheduler = new KeepAliveTimer(cfg);

		// The keepalive alarm takes its delay from KeepAliveIntervalProvider and, when it fires,
		// posts a fresh check.
		keepAliveAlarm = alarms.createCallback("keepalive", new KeepAliveIntervalProvider(this), new KeepAliveCheckRunnable(this));

		keepAliveFailedAlarm = alarms.createCallback("keepaliveFailed", new ValueHolder(30000L), new KeepAliveFailedRunnable(this));
	}

	@Override
	public void onDisconnected() {
		scheduleKeepAliveCheck();
	}

	@Override
	public void onConnected() {
		keepAliveFailedAlarm.cancel();
		keepAliveAlarm.cancel();
	}

	/** The node id the relay gave this client at registration; 0 before that. */
	public int getId() {
		return transport.getStatistics().getLocalAddress().getNodeId();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled;
		switch (msg.what) {
		// The returned delay is only logged; rearming happens inside performKeepAliveCheck.
		case 2: // keepalive check
			long nextCheck = performKeepAliveCheck();

			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "KeepaliveManager", "keepalive nextCheck = " + nextCheck);
			}
			handled = true;
			break;

		case 8: // keepalive failed
			onKeepAliveFailed();
			handled = true;
			break;

		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * Removing any pending message 2 first collapses a burst of requests into a single queued
	 * check.
	 */
	public void scheduleKeepAliveCheck() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "KeepaliveManager", "Checking keepalive sending");
		}

		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
	}

	/**
	 * A failed configuration fetch keeps the current scheduler and its adapted interval.
	 */
	@Override
	public void onConfigFailed() {
	}

	@Override
	public void onConfigResult(boolean hasChanged) {
		if (hasChanged) {
			scheduler = new KeepAliveTimer(configuration);
		}
	}

	@Override
	public void onIdle() {
		acquireWakeLock();

		// Reset failure timer
		keepAliveFailedAlarm.cancel();

		// Mark a success
		scheduler.onKeepAliveResult(true);

		// Reschedule the next check
		scheduleKeepAliveCheck();

		Message ackIdleMsg = Message.obtain(CallbackDispatcher.getInstance().getHandler(), 43);

		ackIdleMsg.sendToTarget();
	}

	/**
	 * The scheduler's delay selects one of three outcomes: positive rearms the keepalive alarm,
	 * zero sends a probe, and negative does nothing. For example, with interval 60000 and last
	 * activity 45000 ms ago the delay is 15000 and the alarm is rearmed; at 61000 ms ago the delay
	 * is 0 and a probe goes out.
	 */
	private long performKeepAliveCheck() {
		long nextDelay = -1;

		try {
			nextDelay = scheduler.getNextDelay(transport.getLastSendTime(), transport.getTransportTimeout());

			if (nextDelay > 0) {
				keepAliveAlarm.resetTimer();
			} else if (nextDelay == 0) {
				ResultCode res = transport.getTransportInfo();

				if (ResultCode.isSuccess(res)) {
					// markActivity restarts the scheduler's local clock, so the next delay counts
					// from this probe, and the failure alarm starts waiting for onIdle.
					scheduler.markActivity();
					keepAliveFailedAlarm.resetTimer();

					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "KeepaliveManager", "Keep alive sent. Waiting for responce");
					}
				} else {
					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "KeepaliveManager", "Sending keep alive failed. Re-establishing connection ");
					}

					// Failure is handled through message 8 rather than inline, so it runs after
					// this check has returned and released its wake lock.
					handler.sendEmptyMessage(8);
				}
			}
		} finally {
			// Released on every path, including when the scheduler or transport throws.
			releaseWakeLock();
		}

		return nextDelay;
	}

	/**
	 * Takes its own wake lock because the failure alarm may call it directly, outside the handler.
	 * requestDisconnect only queues message 9 on the transport's handler, so the lock is released
	 * before the socket actually closes.
	 */
	public void onKeepAliveFailed() {
		acquireWakeLock();

		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "KeepaliveManager", "Keepalive sending failed");
		}

		markKeepAliveFailed();

		transport.requestDisconnect();

		releaseWakeLock();
	}

	/**
	 * Records a failure with the current scheduler without touching the connection.
	 */
	public void markKeepAliveFailed() {
		scheduler.onKeepAliveResult(false);
	}

	private void acquireWakeLock() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "KeepaliveManager", "Getting keepalive lock");
		}

		if (wakeLock != null && !wakeLockHeld) {
			wakeLock.acquireWakeLock();
			wakeLockHeld = true;
		}
	}

	private void releaseWakeLock() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "KeepaliveManager", "Releasing keepalive lock");
		}

		if (wakeLock != null && wakeLockHeld) {
			wakeLock.releaseWakeLock();
			wakeLockHeld = false;
		}
	}

}

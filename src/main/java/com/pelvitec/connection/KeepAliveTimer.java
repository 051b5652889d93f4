/*
 * Adapts the keepalive interval, in milliseconds, from probe outcomes. Each success while not
 * holding adds step, as long as the interval is below the configured maximum. Failures are handled
 * in pairs: a second consecutive failure either resets the interval or falls back to the last
 * interval that worked and enters a holding mode that freezes growth. getNextDelay measures quiet
 * time since the more recent of two activity marks and returns how long remains until a probe is
 * due.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class KeepAliveTimer implements KeepAliveScheduler {
	protected long lastActivity = 0;
	protected int interval = -1;
	protected int initialInterval = -1;
	protected int maxInterval = -1;
	protected int minInterval = -1;
	protected int step = 1000;
	/**
	 * Successes still needed, while holding, before growth resumes. It is reset to 3 each time
	 * holding starts.
	 */
	protected int holdCountdown = 3;
	boolean lastOk = true;

	protected boolean holding = false;
	/**
	 * This initializer copies interval's field default of -1; the constructor then overwrites it.
	 */
	protected int lastGoodInterval = interval;
	protected boolean keepAliveOk = false;

	public KeepAliveTimer(KeepAliveConfiguration cfg) {
		interval = cfg.getKeepAliveInterval();
		initialInterval = interval;
		lastGoodInterval = interval;
		step = cfg.getKeepAliveStep();
		minInterval = cfg.getKeepAliveIntervalMin();
		maxInterval = cfg.getKeepAliveIntervalMax();
		// Starting the clock now means the first getNextDelay waits a full interval instead of
		// taking the lastActivity == 0 branch.
		lastActivity = System.currentTimeMillis();
	}

	@Override
	public void onKeepAliveResult(boolean ok) {
		if (ok) {
			lastOk = true;

			lastGoodInterval = interval;

			// While holding, only successes at an interval below half the initial one count down.
			// For example, with an initial interval of 60000, three successes at 25000 end
			// holding; at 30000 or above, holding continues and the interval stays fixed.
			if (holding) {
				if (interval < (initialInterval / 2)) {
					holdCountdown--;

					if (holdCountdown <= 0) {
						holding = false;
					}
				}
			} else {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "Keepalive was sent successful. Updating the sending period " + (interval / 1000));
				}

				// The bound is checked before adding, so the interval can pass the maximum. With
				// interval 170000, step 20000 and maximum 180000, it becomes 190000 and then stops
				// growing.
				if (interval < maxInterval) {
					interval += step;

					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "The new sending keepalive period is " + (interval / 1000));
					}
				}
			}
		} else {
			// A single failure is tolerated, and only the second consecutive one changes the
			// interval. lastOk is set back to true afterwards, so the next failure is again
			// treated as a first one.
			if (lastOk) {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "Keepalive failed to be sent. It might be a random failure");
				}

				lastOk = false;
			} else {
				lastOk = true;
				// A failure at the last good interval means even that interval no longer works. An
				// interval above the initial value drops to the initial value; otherwise it drops
				// to the minimum. With initial 60000 and minimum 30000, failing at 80000 gives
				// 60000, and failing at 60000 gives 30000.
				if (interval == lastGoodInterval) {
					interval = (interval > initialInterval) ? initialInterval : minInterval;
					lastGoodInterval = interval;
					holding = false;

					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "Keepalive failed to be sent. Sending period reset to " + (interval / 1000));
					}
				} else {
					// Повысим надежность работы
					// второе подряд падение - вернем последний работающий
					// интервал
					// с выставлением флажка холдинга.
					interval = lastGoodInterval;
					// For example, a success at 60000 records 60000 as last good and then steps to
					// 80000. Two failures at 80000 return the interval to 60000 and set holding.
					holding = true;
					holdCountdown = 3;

					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "Keepalive failed to be sent. Set to the previous interval: " + (interval / 1000));
					}

					logState();
				}
			}
		}
	}

	@Override
	public void markActivity() {
		lastActivity = System.currentTimeMillis();
	}

	@Override
	public long getNextDelay(long lastActivityReceivedTime, long lastActivityTransportTime) {
		// A non-positive interval disables keepalive: the method returns -1 and the manager then
		// does nothing.
		if (interval > 0) {
			long localTime = System.currentTimeMillis();

			if (lastActivity == 0) {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "Initial call, scheduling next call after " + interval);
				}

				lastActivity = localTime;

				return interval;
			}

			// Quiet time is the smaller of the two elapsed times, so activity seen either locally
			// or by the caller postpones the probe. With local activity 50000 ms ago and received
			// activity 20000 ms ago, quiet time is 20000, and an interval of 60000 yields 40000.
			long lastActivityLocalTicks = localTime - lastActivity;
			long lastActivityTicks = localTime - lastActivityReceivedTime;
			lastActivityTicks = (lastActivityTicks < lastActivityLocalTicks) ? lastActivityTicks : lastActivityLocalTicks;

			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "lastActivityTicks = " + lastActivityTicks);
			}

			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "last keepalive internal = " + interval);
			}

			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "keepalive ok = " + keepAliveOk + " m_hold = " + holding);
			}

			if (Z7Logger.isLoggable(Level.FINEST)) {
				// The second argument is only logged and does not affect the result.
				Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "keepalive tick = " + lastActivityTransportTime);
			}

			if (lastActivityTicks > interval) {
				return 0;
			} else {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "Next check in " + (interval - lastActivityTicks) + " ms");
				}

				return (interval - lastActivityTicks);
			}
		}
		return -1;
	}

	private void logState() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "interval:  " + interval);
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "lastsent:  " + lastActivity);
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "lastgood:  " + lastGoodInterval);
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "lastok:    " + lastOk);
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "keepal ok: " + keepAliveOk);
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7KeepAliveImpl", "holding:   " + holding);
		}

	}
}

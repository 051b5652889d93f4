/*
 * Keepalive policy: records probe outcomes and computes the next probe delay.
 */
package com.pelvitec.connection;

public interface KeepAliveScheduler {
	public void onKeepAliveResult(boolean success);

	public void markActivity();

	public long getNextDelay(long lastReceivedActivityTime, long lastResponseActivityTime);
}

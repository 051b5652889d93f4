/*
 * Alarm action that asks KeepAliveManager to post a keepalive check message.
 */
package com.pelvitec.connection;

class KeepAliveCheckRunnable implements Runnable {
	final KeepAliveManager owner;

	KeepAliveCheckRunnable(KeepAliveManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.scheduleKeepAliveCheck();
	}
}

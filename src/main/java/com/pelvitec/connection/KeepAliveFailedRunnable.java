/*
 * Alarm action calling KeepAliveManager.onKeepAliveFailed directly, not through its handler.
 */
package com.pelvitec.connection;

class KeepAliveFailedRunnable implements Runnable {
	final KeepAliveManager owner;

	KeepAliveFailedRunnable(KeepAliveManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.onKeepAliveFailed();
	}
}

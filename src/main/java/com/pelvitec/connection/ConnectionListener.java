/*
 * Receives connect and disconnect notifications from a ConnectionListeners subclass.
 */
package com.pelvitec.connection;

public interface ConnectionListener {
	public void onConnected();

	public void onDisconnected();
}

/*
 * Keeps an ordered list of ConnectionListener objects and lets subclasses broadcast connect or
 * disconnect events to each one in turn. Duplicates are allowed, and a listener registered twice
 * is notified twice per event.
 */
package com.pelvitec.connection;

import java.util.ArrayList;
import java.util.List;

public class ConnectionListeners {
	private final List listeners = new ArrayList();

	public final void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes only the first matching registration.
	 */
	public final void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	public final void registerListener(ConnectionListener listener) {
		addListener(listener);
	}

	public final void unregisterListener(ConnectionListener listener) {
		removeListener(listener);
	}

	protected final void notifyDisconnected() {
		for (Object l : listeners) {
			((ConnectionListener) l).onDisconnected();
		}
	}

	protected final void notifyConnected() {
		for (Object l : listeners) {
			((ConnectionListener) l).onConnected();
		}
	}

}

/*
 * A process-wide singleton that maps account ids to sessions. getOrCreateSession builds a session
 * only when the id has none, so a later call with a different context still returns the first
 * session. removeSession drops the entry, then stops the session's ping controller, unsubscribes
 * all from it and cancels its tasks. An unknown id does nothing.
 */
package com.pelvitec.eas;

import com.pelvitec.eas.http.EasConnectorContext;

import java.util.HashMap;
import java.util.Map;

public class EasSessionManager {

	private static EasSessionManager instance = new EasSessionManager();

	private Map sessions;

	private EasSessionManager() {
		sessions = new HashMap();
	}

	public static EasSessionManager getInstance() {
		return instance;
	}

	public EasSession getSession(int accountId) {
		return (EasSession) sessions.get(accountId);
	}

	public EasSession getOrCreateSession(
			EasConnectorContext connectorContext, int accountId) {
		EasSession session = getSession(accountId);
		if (session == null) {
			session = new EasSessionImpl(connectorContext);
			sessions.put(accountId, session);
		}
		return session;
	}

	public void removeSession(int accountId) {
		EasSession session = (EasSession) sessions.remove(accountId);
		if (session != null) {
			session.getStateMachine().stop();
			session.getStateMachine().unsubscribeAll();
			session.cancelAll();
		}

	}
}

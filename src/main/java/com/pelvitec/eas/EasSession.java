/*
 * A per-account session that accepts service tasks for execution and exposes the connector,
 * connection settings, ping controller and logger they use. EasSessionManager calls cancelAll last
 * when it removes a session.
 */
package com.pelvitec.eas;

import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.ping.PingController;
import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.log.Logger2;
import com.pelvitec.e.task.ServiceTask;

public interface EasSession {

	public void submit(ServiceTask task);

	public EasConnector getConnector();

	public ActiveSyncConnectionInfo getSettings();

	public PingController getStateMachine();

	public void cancelAll();

	public Logger2 getLogger();

}

/*
 * Takes the connector and settings from the context once, at construction, and owns its own
 * TaskRunner and PingController. Each submitted task is bound to this session and then handed to
 * the runner. Any task that is not a PingTask then restarts the ping controller, so ordinary
 * traffic restarts the ping cycle but ping tasks do not. The logger is whatever default
 * LoggerRegistry holds at construction, which is null if none was registered by then.
 */
package com.pelvitec.eas;

import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.ping.PingController;
import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.eas.log.Logger2;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.e.task.PingTask;
import com.pelvitec.e.task.ServiceTask;
import com.pelvitec.e.task.TaskRunner;

public class EasSessionImpl implements EasSession {
	private EasConnectorContext context;
	private EasConnector connector;
	private ActiveSyncConnectionInfo settings;
	private PingController stateMachine;
	private TaskRunner queue;
	private Logger2 logger;

	public EasSessionImpl(EasConnectorContext context) {
		this.context = context;
		connector = context.getConnector();
		settings = context.getSettings();
		queue = new TaskRunner();
		stateMachine = new PingController(this);
		logger = LoggerRegistry.getDefaultLogger();
	}

	public void submit(ServiceTask task) {
		task.setService(this);
		queue.runTask(task);
		if (!(task instanceof PingTask)) {
			stateMachine.restart();
		}

	}

	public EasConnector getConnector() {
		return connector;
	}

	public ActiveSyncConnectionInfo getSettings() {
		return settings;
	}

	public PingController getStateMachine() {
		return stateMachine;
	}

	public void cancelAll() {
		queue.shutdown();
	}

	public Logger2 getLogger() {
		return logger;
	}

}

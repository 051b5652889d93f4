/*
 * Wraps a ready service task so it can run through the scheduler, with no work on success and
 * default error handling.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.e.task.ServiceTask;
import com.pelvitec.eas.EasException;

/**
 * Simplest task, dispatching the given request as is on the connection.
 * 
 */
public class SimpleTask extends EasTask {

	private ServiceTask request;

	public SimpleTask(EasAccount account, ServiceTask request) {
		this(TaskType.EAS_SIMPLE_TASK, account, request);
	}

	/**
	 * The protected constructor lets subclasses choose the task type; the event handler comes from
	 * releaseSyncAdapter on the account.
	 */
	protected SimpleTask(TaskType type, EasAccount account,
			ServiceTask request) {
		super(type, account.releaseSyncAdapter());
		this.request = request;
	}

	@Override
	public void execute() {
		dispatch(request);
	}

	@Override
	protected void handleResult() {
	}

	@Override
	protected boolean handleKnownError(EasException exception) {
		return false;
	}
}

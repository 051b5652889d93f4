/*
 * Runs a service task through SimpleTask and then an optional follow-up action once its result has
 * been handled.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.e.task.ServiceTask;

/**
 * Runs a service task and then the given action
 *
 */
public class ChainedTask extends SimpleTask {

	private Action nextStep;

	public ChainedTask(EasAccount account, ServiceTask task, final Action next) {
		super(TaskType.EAS_CHAINED_TASK, account, task);
        nextStep = next;
	}

	@Override
	protected void handleResult() {
		super.handleResult();
		// The follow-up runs only after the base result handling; a null action means nothing
		// follows.
		if (nextStep != null) {
			nextStep.run();
		}
	}

}

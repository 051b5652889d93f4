/*
 * Wraps a ServiceTask for the executor. It marks the task as current on its runner, runs it, and
 * routes the result or error to the task's listener through the task.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;

import java.util.concurrent.Callable;

class TaskCallable implements Callable {

	final TaskRunner runner;
	final ServiceTask task;
	
	TaskCallable(TaskRunner runner, ServiceTask task) {
		this.runner = runner;
		this.task = task;
	}
	
	@Override
	public Object call()
	{
		try {
			// Set before execute, so that a shutdown during the run can cancel this task.
			this.runner.currentTask = this.task;
			task.deliverResult(task.execute());
		}
		catch(EasException error) {
			task.deliverError(error);
		}
		catch(Exception e) {
			// Any other exception is wrapped with code 1, so listeners always receive an
			// EasException.
			task.deliverError(new EasException(1, e));
		}
		// Cleared after success and after a caught error alike, so shutdown does not cancel a
		// finished task.
		this.runner.currentTask = null;
		return null;
	}

}

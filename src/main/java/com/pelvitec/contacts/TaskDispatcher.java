/*
 * Routes scheduled client tasks. Each callback clears the running flag, asks the task to prepare,
 * and then either resubmits the task to its own connection after 2000 ms or passes it to its
 * processor. handle returns SUCCESS in every case, so outcomes travel in the task's state and
 * error.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.CallbackHandler;
import com.pelvitec.Z7.service.scheduler.TaskProcessor;
import com.pelvitec.Z7.service.scheduler.TaskState;
import com.pelvitec.Z7.service.scheduler.Z7ClientTask;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;

import java.util.logging.Level;

class TaskDispatcher implements CallbackHandler {

	final ClientCore clientCore;

	TaskDispatcher(ClientCore clientCore) {
		this.clientCore = clientCore;
	}

	/**
	 * Defers a task that still needs a connection, marks a task whose requirements
	 * could not be met as failed, and otherwise hands the task to its processor.
	 */
	@Override
	public ResultCode handle(Z7ClientTask task) {
		if (task != null) {
			task.setRunning(false);
			ResultCode result = ResultCode.SUCCESS;

			ClientCore core = task.getConnection();
			TaskProcessor processor = task.getProcessor();
			ResultCode requiredResult = task.prepareRun();

			boolean failed = ResultCode.isFailure(requiredResult);
			// Only a NEEDS_CONNECTION result defers the task, and a deferred task is not given to
			// the processor on this call.
			if (failed && requiredResult.equals(ResultCode.NEEDS_CONNECTION)) {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Z7ClientCore", String.format("Task id: %s, type: %s needs connection, deferring for %s ms", task.getId(), task.getType(), 2000));
				}
				core.submitRequest(task, 2000);
			} else {
				// Other failures still reach runTask, already marked with error state and an error
				// code of REQUIREMENT_FAILED or GENERAL_ERROR.
				if (failed) {
					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "Z7ClientCore", String.format("Task id: %s, type: %s couldn't get requirements fulfilled to run aborting", task.getId(), task.getType()));
					}
					task.setError(new Address(ResultCode.REQUIREMENT_FAILED.equals(requiredResult) ? ErrorCodes.REQUIREMENT_FAILED : ErrorCodes.GENERAL_ERROR));
					task.setState(TaskState.Z7_TASK_STATE_ERROR);
				}
				processor.runTask(task);
			}
		}
		return ResultCode.SUCCESS;
	}
}

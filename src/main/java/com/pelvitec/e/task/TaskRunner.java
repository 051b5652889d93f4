/*
 * Runs tasks one at a time on a single thread and gives each task its Future, so the task can be
 * cancelled. Shutdown cancels the task in progress, if there is one, and then stops the executor.
 */
package com.pelvitec.e.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskRunner {

	private ExecutorService executor;
	
	ServiceTask currentTask;
	
	public TaskRunner() {
		executor = Executors.newSingleThreadExecutor();
	}
	
	public void runTask(ServiceTask task) {
		Future future = executor.submit(new TaskCallable(this, task));
		// The future is set only after submission. A task already cancelled by then cancels this
		// future inside setFuture.
		task.setFuture(future);
	}
	
	public void shutdown() {
		if (currentTask != null) {
			currentTask.cancel();
		}
		executor.shutdown();
	}

}

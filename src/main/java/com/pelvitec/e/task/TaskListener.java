/*
 * Receives a task's result or error, and a completion call when the task is cancelled.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;

public interface TaskListener {

	void onComplete();
	
	void onResult(Object result);
	
	void onError(EasException error);
	
}

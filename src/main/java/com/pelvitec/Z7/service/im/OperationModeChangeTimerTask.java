/*
 * Runnable that, when run, queues an operation-mode-change timer task on its IM service with no
 * data.
 */
package com.pelvitec.Z7.service.im;

class OperationModeChangeTimerTask implements Runnable
{
	final ClientInstantMessagingService service;

	OperationModeChangeTimerTask(ClientInstantMessagingService service)
	{
		this.service = service;
	}
	
	@Override
	public void run()
	{
		service.addTask(ImTaskType.Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER, null);
	}
}

/*
 * Runnable that, when run, queues an inactivity-timer task on its IM service with no data.
 */
package com.pelvitec.Z7.service.im;

class InactivityTimerTask implements Runnable
{
	final ClientInstantMessagingService service;

	InactivityTimerTask(ClientInstantMessagingService service)
	{
		this.service = service;
	}
	
	@Override
	public void run()
	{
		service.addTask(ImTaskType.Z7_TASK_IM_INACTIVITY_TIMER, null);
	}
}

/*
 * Transport response listener attached to ping unregister tasks. It treats the stream key as a
 * scheduler task id, looks up that task and finishes it. For nacks and timeouts it first stores an
 * error address under property 10009 so PingRegisterCallback can report it. A null key or an
 * unknown task id is ignored.
 */
package com.pelvitec.Z7.service.ping;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

class PingTimeoutListener implements ResponseListener {
	/*
     * Service task manager.
     */
    private final TaskScheduler serviceHandler;
	
	public PingTimeoutListener( TaskScheduler serviceHandler )
	{
		this.serviceHandler = serviceHandler;
	} // PingTimeoutListener
	
	@Override
	public void onNack(TransportAddress peerAddr, Object streamKey,
			byte returnCode) {
		if (streamKey != null)
		{ 
			// The stream key must be an Integer task id; any other type throws ClassCastException.
			Task task = serviceHandler.getTask(((Integer) streamKey)
					.intValue());
			if (task != null) {
				// The error is set before finishTask, so it is already on the task when the result
				// is handled.
				task.setProperty(10009,
						new Address(ErrorCodes.OPERATION_DENIED));

				serviceHandler.finishTask(task, ResultCode.FAIL);
			}
		}
	} // onNack

	
	@Override
	public void onTimeout(TransportAddress peerAddr, Object streamKey) {
		
		if (Z7Logger.isLoggable(Level.WARNING)) {

			Z7Logger.log(Level.WARNING, "Z7ClientPingService", "Send TimeOut");

		}
		
		if (streamKey != null) {
			Task task = serviceHandler.getTask(((Integer) streamKey).intValue());
			if (task != null) {
				task.setProperty(10009,
						new Address(ErrorCodes.OPERATION_TIMED_OUT));

				serviceHandler.finishTask(task, ResultCode.FAIL);
			}

		}
	}

	
	@Override
	public void onSuccess(TransportAddress peerAddr, Object streamKey) {
		if ( streamKey != null )
		{
			Task task = serviceHandler.getTask( ((Integer)streamKey).intValue() );
			if ( task != null )
	        {	            
	            // Success sets no error property, so PingRegisterCallback reports a null errInfo.
	            serviceHandler.finishTask(task, ResultCode.SUCCESS );
	        }
		}
	}
}

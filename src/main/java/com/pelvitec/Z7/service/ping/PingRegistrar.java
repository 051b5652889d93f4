/*
 * Per-account store task that sends ping register and unregister requests through the store's task
 * scheduler. Each request map gets the connector types added and is wrapped in a Task whose
 * listener is PingRegisterCallback, then submitted. A failed submission is reported at once;
 * otherwise a timeout task referencing the task id is scheduled 30000 later. Unregister requests
 * are checked first, and all results reach CallbackDispatcher.sendPingResult through notifyResult.
 */
package com.pelvitec.Z7.service.ping;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.ServiceAdapter;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.StoreTask;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.contacts.AccountCreator;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class PingRegistrar extends StoreTask {
	public PingRegistrar(ClientCore accountService,
			Account2 account, short serviceId) {
		super(accountService, account, serviceId);
	}
	
	public static void clearRegistrations() {
		PingTracker.clearRegistrations();
	}
	
	/**
	 * No prior check is made for registration, because PingTracker.addRegistration ignores a pair
	 * that is already stored.
	 */
	public synchronized void registerPing( IntArrayMap request, 
							AccountCreator accCreator )
    {       
       sendPingRequest( TaskType.PING_REGISTER,
                        450,
                        request, accCreator );
    } // registerPing
	
	
	public synchronized void unregisterPing( IntArrayMap request,
                AccountCreator accCreator )
		{
			final String message_descriptor = request.getString( 20 );
			final String message_key = request.getString( 15 );
			
			// Both conditions must hold: a positive secondary account id and a stored matching
			// pair. Otherwise the failure is reported with action 451 and no task is sent.
			if ( !(hasRegistrations() && PingTracker.isRegistered( message_descriptor, 
										message_key )) )
			{
				notifyResult( 451, request,
									ResultCode.FAIL,
									PingConstants.ERROR_INVALID_ACCOUNT_INFO );
			} 
			else
			{
				sendPingRequest( TaskType.PING_UNREGISTER,
										451,
													request, accCreator );
			}
		} // unregisterPing
	
	private synchronized void sendPingRequest( TaskType taskType, int actionCode, 
							IntArrayMap request, AccountCreator accCreator )
    {
        // Building the task writes key 10 into the caller's request map, so the map later passed
        // to notifyResult includes it.
        Task task = buildPingTask( taskType, request, accCreator );

        TaskScheduler taskProcessor = getStore().getTaskScheduler();
        
        // A rejected submission is reported right away, and no timeout is scheduled for it.
        if ( !taskProcessor.submitTask( task ) )
        {
            notifyResult( actionCode, request, ResultCode.FAIL, PingConstants.ERROR_SUBMIT_FAILED );
        }
        else
        {
            int taskId = task.getTaskId();
            
            if ( taskType == TaskType.PING_UNREGISTER && 
            		PingTracker.getRegistrationCount() == 1 )
            {
                // No action is taken here.
            }
            
            // The timeout is armed only after a successful submit, and it refers to the task by
            // id.
            scheduleTimeout( taskId );
        }
    } // sendPingRequest
	
	
    private synchronized Task buildPingTask( TaskType taskType, 
							IntArrayMap request,
									AccountCreator accCreator )
    {
        request.put( 10, ServiceAdapter.connectorTypesType6 );
        
        // The task is bound to this registrar's store. Property 1 holds the same request map that
        // the callback later reads keys 20 and 15 from.
        Task task = new Task( taskType, store );
        task.setProperty( 1, request );        
        
        // Only unregister tasks carry a PingTimeoutListener under property 4; it finishes the task
        // on ack, nack or transport timeout.
        if ( taskType == TaskType.PING_UNREGISTER )
        {
            task.setProperty( 4, 
                              new PingTimeoutListener( getStore().getTaskScheduler() ) );
        }
        
        task.setFlags(3);
        
        task.setListener( new PingRegisterCallback(this, taskType, accCreator) );
        
        return task;
    } // buildPingTask()
	
	
    /**
     * The TIMEOUT task holds nothing but a reference to the original task id, and runs after a
     * 30000 delay on the same scheduler.
     */
    private void scheduleTimeout( int taskId )
    {     
        Task timeoutTask = new Task( TaskType.TIMEOUT, null );
        timeoutTask.setReference( taskId );
        
        getStore().getTaskScheduler().scheduleTask( timeoutTask, 
                                                    30000L );
    } // scheduleTimeout
	
    /**
     * A positive secondary account id counts as having registrations; PingTracker's own list is
     * not consulted here.
     */
    public static boolean hasRegistrations( )
    {
        return (UnsharedCommon.getSecondaryAccountId() > 0);
    } // hasRegistrations
	
	/**
	 * Shared by this class and PingRegisterCallback, so every register or unregister outcome
	 * reaches sendPingResult the same way.
	 */
	static void notifyResult( int actionCode, IntArrayMap request, 
			ResultCode resultCode, Address errInfo )
	{     
		CallbackDispatcher.getInstance().sendPingResult( actionCode, request, resultCode, 
				errInfo );
	} // notifyResult
}

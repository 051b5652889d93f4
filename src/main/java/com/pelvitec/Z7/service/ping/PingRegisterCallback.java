/*
 * Completion listener for ping register and unregister tasks. It reads the request map from task
 * property 1, and on success updates PingTracker and the store connection. It then signals the
 * optional account creator and reports the outcome with action code 450 or 451 through
 * PingRegistrar.notifyResult.
 */
package com.pelvitec.Z7.service.ping;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.contacts.AccountCreator;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

class PingRegisterCallback implements TaskListener {
	final PingRegistrar registrar;

	final TaskType taskType;

	final AccountCreator accCreator;

	PingRegisterCallback(PingRegistrar registrar, TaskType taskType,
			AccountCreator accCreator) {
		this.registrar = registrar;
		this.taskType = taskType;
		this.accCreator = accCreator;
	}

	@Override
	public void onResult(Task task, ResultCode resultCode) {

		IntArrayMap request = (IntArrayMap) task
				.getProperty( 1 );

		final String message_descriptor = request.getString( 20 );
		final String message_key = request.getString( 15 );

		int actionCode;

		// Any task type other than PING_REGISTER is treated as an unregister.
		if ( taskType.equals( TaskType.PING_REGISTER ) )
		{
			actionCode = 450;
		}
		else
		{
			actionCode = 451;
		}

		// The returned id is not used.
		UnsharedCommon.getSecondaryAccountId();

		Address errInfo = null;
		
		if ( ResultCode.isError( resultCode ) )
		{							
			Object errorInfo = task
					.getProperty(10009);

			// A value in property 10009 that is not an Address is ignored, leaving errInfo null in
			// the report.
			if (errorInfo != null && errorInfo instanceof Address) {
				errInfo = (Address) errorInfo;
			}
		}
		else if ( actionCode == 450 )
		{
			// Recording the pair lets PingHandler deliver messages for it; the store connection is
			// refreshed afterwards.
			PingTracker.addRegistration( message_descriptor, message_key );

			registrar.getStore().getConnection().refresh();
		}
		else
		{
			PingTracker.removeRegistration( message_descriptor,
					message_key );

			// The connection is set active only when the last registration is removed. For
			// example, removing one of two pairs leaves it untouched.
			if ( PingTracker.getRegistrationCount( ) == 0 )
			{
				registrar.getStore().getConnection().setActive( true );
			} 
		}
		
		// The creator is marked expired on every outcome, success or failure, whenever one was
		// given.
		if ( accCreator != null )
		{
			accCreator.markExpired();
		}
		
		PingRegistrar.notifyResult( actionCode, request,
											resultCode, errInfo );	
		
	}
}

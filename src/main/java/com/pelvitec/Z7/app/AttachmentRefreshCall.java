/*
 * Once the remote service object arrives, this callback passes three values to setAccountValue:
 * the activity's account id and the integers in columns 7 and 8 of the cursor's current row.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class AttachmentRefreshCall implements RemoteResultCallback {

	
	final AttachmentDetailsActivity activity;
	
	AttachmentRefreshCall( final AttachmentDetailsActivity activity ) {
		this.activity = activity;
	}
	
	public void onResult( final Object result ) throws RemoteException {
		callService((Z7RemoteService) result );
	}
	
	public void callService( final Z7RemoteService service ) throws RemoteException {
		// The cursor must already be positioned on a row, or getInt throws.
		service.setAccountValue(activity.accountId, activity.cursor.getInt(7), activity.cursor.getInt( 8 ));		
	}
	
}

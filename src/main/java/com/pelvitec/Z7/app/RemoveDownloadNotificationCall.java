/*
 * Once the remote service object arrives, this callback logs at FINE level and passes the
 * activity's message id and attachment position to the service's setStatusCode call.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.RemoteResultCallback;

import java.util.logging.Level;

class RemoveDownloadNotificationCall implements RemoteResultCallback {
	
	
	final AttachmentDetailsActivity activity;
	
	RemoveDownloadNotificationCall( final AttachmentDetailsActivity activity ) {
		this.activity = activity;
	}
	
	/**
	 * The result must be a Z7RemoteService, or the cast throws ClassCastException. A
	 * RemoteException from the service call propagates to the caller.
	 */
	public void onResult(final Object result) throws RemoteException {
		callService( (Z7RemoteService) result );
	}
	
	public void callService(final Z7RemoteService service ) throws RemoteException {
		if ( Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log( Level.FINE, "AttachmentDetailsActivity", "removeAtatchmentNotification: removing download notification" );
		}
		
		service.setStatusCode( activity.messageId, activity.attachmentPos );
	}
	
}

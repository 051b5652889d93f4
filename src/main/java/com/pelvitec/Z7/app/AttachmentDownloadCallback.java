/*
 * Once the remote service object arrives, this callback passes four values to the service's
 * updateLabel call: the activity's account id, message id and attachment position, and the path
 * given at construction.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class AttachmentDownloadCallback implements RemoteResultCallback {

	
	final AttachmentDetailsActivity activity;
	
	final String path;
	
	AttachmentDownloadCallback( final AttachmentDetailsActivity activity, final String path ) {
		this.activity = activity;
		this.path = path;
	}
	
	/**
	 * The result is cast without a check, so any object other than a Z7RemoteService makes this
	 * throw ClassCastException.
	 */
	public void onResult( final Object result ) throws RemoteException {
		callService( (Z7RemoteService) result );
	}

	
	public void callService(Z7RemoteService service ) throws RemoteException {
		service.updateLabel( 
				activity.accountId, 
				activity.messageId, 
				activity.attachmentPos, 
				path );
	}
	
}

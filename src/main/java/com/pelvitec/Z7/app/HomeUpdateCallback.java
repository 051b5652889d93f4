package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

/**
 * Starts MSISDN validation only when the service reports that it is required.
 */
class HomeUpdateCallback implements RemoteResultCallback {

	final AbstractHomeActivity activity;

	HomeUpdateCallback(AbstractHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object result) throws RemoteException {
		handleUpdate((Z7RemoteService) result);
	}
	
	public void handleUpdate(Z7RemoteService service) throws RemoteException {
		// No validation is started unless the service reports that it is required.
		if (service.isMsisdnValidationRequired())
			activity.startMsisdnValidation();							
	}
}

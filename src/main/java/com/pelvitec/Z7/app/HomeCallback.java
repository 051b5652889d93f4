/*
 * Once handed the connected service, turns sync on with both arguments true, then sets
 * forceRefresh on the home activity. A result that is not a Z7RemoteService fails the cast.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

/**
 * Enables sync on the connected service and flags the home activity.
 */
class HomeCallback implements RemoteResultCallback {
	
	final AbstractHomeActivity activity;

	HomeCallback(AbstractHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object result) throws RemoteException {
		markConnected((Z7RemoteService) result);
	}

	public void markConnected(Z7RemoteService service) throws RemoteException {
		service.setSyncEnabled(true, true);
		activity.forceRefresh = true;
	}
}

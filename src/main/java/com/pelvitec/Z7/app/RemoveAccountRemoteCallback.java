/*
 * Final step of account removal: it receives the remote service and unregisters the account id,
 * reached through the task, its click listener and the dialog callback.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class RemoveAccountRemoteCallback implements RemoteResultCallback {

	final RemoveAccountTask task;

	RemoveAccountRemoteCallback(RemoveAccountTask task) {
		this.task = task;
	}

	@Override
	public void onResult(Object result) throws RemoteException {
		removeAccount((Z7RemoteService) result);
	}
	
	public void removeAccount(Z7RemoteService service) throws RemoteException {
		service.unregisterAccount(task.parent.parent.accountId);			
	}
}

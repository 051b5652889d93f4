/*
 * Receives a remote result, casts it to Z7RemoteService and, after a FINEST log naming the
 * account, asks the list activity to request a connection over that service. A result of any other
 * type fails the cast. RemoteException passes up to the caller.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.RemoteResultCallback;

import java.util.logging.Level;

class EmailListCheckMailCallback implements RemoteResultCallback {
	
	final EmailListActivity activity;

	EmailListCheckMailCallback(EmailListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Check mail
	 */
	public void onResult(Object result) throws RemoteException {
		checkMail((Z7RemoteService) result);
	}

	/**
	 * Checks mail, account
	 */
	public void checkMail(Z7RemoteService service) throws RemoteException {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "EmailListActivity", "Check mail called. account=" + activity.accountId);
		}
		activity.requestConnection(service);
	}

}

/*
 * Dialog button listener that asks the service interface for the status of the stored account id,
 * but only while the application is connected to its service. A RemoteException is logged as
 * SEVERE under the EmailHomeActivity tag and is not rethrown. When not connected, the click has no
 * effect.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.app.AbstractHomeActivity;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class AccountRemoveDialogListener implements DialogInterface.OnClickListener {

	final AbstractHomeActivity activity;
	final int accountId;

	public AccountRemoveDialogListener(AbstractHomeActivity activity, int accountId) {
		this.activity = activity;
		this.accountId = accountId;
		
	}
	
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (activity.app.isServiceConnected()) {
				activity.app.getServiceInterface().getStatusForId(accountId);
			}
		} catch (RemoteException e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "EmailHomeActivity", e.getMessage(), e);
			}
		}
	}

}

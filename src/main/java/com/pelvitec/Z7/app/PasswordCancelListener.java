/*
 * Cancelling the password dialog calls the entry screen's openProvisioning step instead of ending
 * the screen.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordCancelListener implements DialogInterface.OnCancelListener {

	final AppLockPasswordEntry entry;
	
	PasswordCancelListener(AppLockPasswordEntry entry) {
		this.entry = entry;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		entry.openProvisioning();
	}

}

/*
 * Cancelling this dialog makes the password entry screen show its pocket entry warning, and the
 * screen stays open.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordDismissCancelListener implements DialogInterface.OnCancelListener {
	
	final AppLockPasswordEntry entry;
	
	PasswordDismissCancelListener(AppLockPasswordEntry entry) {
		this.entry = entry;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		entry.showPocketEntryWarning();
	}

}

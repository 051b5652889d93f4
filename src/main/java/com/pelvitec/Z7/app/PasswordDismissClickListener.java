/*
 * A button press on this dialog makes the password entry screen show its pocket entry warning, and
 * the screen does not finish.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordDismissClickListener implements DialogInterface.OnClickListener {

	final AppLockPasswordEntry entry;
	
	PasswordDismissClickListener(AppLockPasswordEntry entry) {
		this.entry = entry;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		entry.showPocketEntryWarning();
	}
}

/*
 * A button press on the password dialog calls the entry screen's openProvisioning step rather than
 * finishing the screen.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class PasswordClickListener implements DialogInterface.OnClickListener {
	
	final AppLockPasswordEntry entry;
	
	PasswordClickListener(AppLockPasswordEntry entry) {
		this.entry = entry;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		entry.openProvisioning();
	}
}

/*
 * Dialog cancel handler that ends the password entry screen with RESULT_CANCELED, so whoever
 * started that screen sees the entry as aborted.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

class PasswordAbortCancelListener implements DialogInterface.OnCancelListener {
	
	final AppLockPasswordEntry entry;
	
	PasswordAbortCancelListener(AppLockPasswordEntry entry) {
		this.entry = entry;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		entry.setResult(Activity.RESULT_CANCELED);
        entry.finish();
	}

}

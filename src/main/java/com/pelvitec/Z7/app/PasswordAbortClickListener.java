/*
 * Button handler that acts like the abort cancel handler: it sets RESULT_CANCELED on the password
 * entry screen and then finishes it.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

class PasswordAbortClickListener implements DialogInterface.OnClickListener {
	
	final AppLockPasswordEntry entry;
	
	PasswordAbortClickListener(AppLockPasswordEntry entry) {
		this.entry = entry;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		entry.setResult(Activity.RESULT_CANCELED);
        entry.finish();
	}
}

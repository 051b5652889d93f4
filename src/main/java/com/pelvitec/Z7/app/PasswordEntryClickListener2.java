/*
 * Handles the password entry screen's buttons. Cancel finishes with RESULT_CANCELED. Any other
 * button verifies the password, and on success records the unlock and finishes with RESULT_OK.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.pelvitec.Z7.R;

class PasswordEntryClickListener2 implements View.OnClickListener {
	final AppLockPasswordEntry entry;

	PasswordEntryClickListener2(AppLockPasswordEntry entry) {
		this.entry = entry;
	}

	@Override
	public void onClick(View v) {
		final Button button = (Button) v;
		if (button == (Button) entry.findViewById(R.id.button_cancel)) { // Cancelled by user
			entry.setResult(Activity.RESULT_CANCELED);
			entry.finish();
		} else { // OK
			// A failed verification leaves the screen open with no result set.
			if (entry.verifyPassword()) {
				AppLock.recordUnlock(entry);
				entry.setResult(Activity.RESULT_OK);
				entry.finish();
			}
		}
	}
}

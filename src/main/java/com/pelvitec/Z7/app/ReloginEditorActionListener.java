/*
 * Submits the relogin password when the keyboard's Next action fires.
 */
package com.pelvitec.Z7.app;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ReloginEditorActionListener implements TextView.OnEditorActionListener {
	
	final AccountReloginActivity activity;
	
	ReloginEditorActionListener(AccountReloginActivity activity) {
		this.activity = activity;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			activity.submitPassword();
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs after a submit.
		return false;
	}
}

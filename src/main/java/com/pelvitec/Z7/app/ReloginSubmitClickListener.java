/*
 * Click listener that submits the entered password through the relogin activity.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class ReloginSubmitClickListener implements View.OnClickListener {
	
	final AccountReloginActivity activity;
	
	ReloginSubmitClickListener(AccountReloginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.submitPassword();
	}
}

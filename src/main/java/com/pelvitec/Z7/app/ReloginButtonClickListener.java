/*
 * Click listener that asks the relogin activity to confirm the relogin, whatever view was clicked.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class ReloginButtonClickListener implements View.OnClickListener {

	final AccountReloginActivity activity;

	ReloginButtonClickListener(AccountReloginActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.confirmRelogin();
	}

}

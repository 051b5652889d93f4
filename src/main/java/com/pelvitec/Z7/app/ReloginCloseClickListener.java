/*
 * Click listener that closes the relogin screen by finishing its activity.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class ReloginCloseClickListener implements View.OnClickListener {
	
	final AccountReloginActivity activity;
	
	ReloginCloseClickListener(AccountReloginActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}

/*
 * Click listener that closes the account details screen by finishing the activity it was built
 * with.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class AccountDetailsCloseListener implements View.OnClickListener {
	
	final AccountDetailsActivity activity;
	
	AccountDetailsCloseListener(AccountDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();		
	}
}

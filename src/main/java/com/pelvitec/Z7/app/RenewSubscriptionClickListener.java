/*
 * Opens the subscription renewal activity from the account details screen. The details activity is
 * not finished, so it stays on the back stack.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

class RenewSubscriptionClickListener implements View.OnClickListener {
	
	final AccountDetailsActivity activity;
	
	RenewSubscriptionClickListener(AccountDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final Intent intent = new Intent(activity, ProvSubscriptionRenewal.class);
		activity.startActivity(intent);		
	}
}

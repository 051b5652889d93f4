package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.client.account.AccountStateListener;

/**
 * Refreshes the home screen when an account state changes
 * 
 *
 */
class EmailHomeCallbackAdapter implements AccountStateListener {
	
	final EmailHomeActivity activity;

	EmailHomeCallbackAdapter(EmailHomeActivity activity) {
		this.activity = activity;
	}

	/**
	 * State changed, just update the view 
	 */
	public void onStateChanged(int state, String message) {
		activity.runOnUiThread(new EmailHomeRefreshRunnable(this));
	}
	
}

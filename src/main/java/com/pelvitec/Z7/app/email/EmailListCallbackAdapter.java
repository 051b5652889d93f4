package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.client.account.AccountStateListener;

/**
 * Refreshes the list ui when an account state changes
 * 
 *
 */
class EmailListCallbackAdapter implements AccountStateListener {
	final EmailListActivity activity;
	/**
	 * The callback adapter refreshes the parent activity if the reported id matches
	 * the activity's account id
	 * 
	 */
	EmailListCallbackAdapter(EmailListActivity activity) {
		this.activity = activity;
	}

	/**
	 * State changed, just update the view 
	 */
	public void onStateChanged(int state, String message) {
		activity.runOnUiThread(new EmailListRefreshRunnable(this, state));
	}
}

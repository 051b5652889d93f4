/*
 * Applies account status data from incoming messages to the details activity, and ignores every
 * message while the activity is paused.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.logging.CallbackType2;

class AccountDetailsHandler extends Handler {
	
	final AccountDetailsActivity activity;
	
	AccountDetailsHandler(AccountDetailsActivity activity) {
		this.activity = activity;
	}
	
	public void handleMessage(Message msg) {
		if (!activity.paused) {
			boolean noData = true;
			Bundle data = msg.getData();
			// Data is applied only when arg1 matches this activity's account id. If there is no
			// data, the id differs or applyStatus returns false, the status-changed callback is
			// registered on refreshHandler.
			if (data != null && !data.isEmpty() && msg.arg1 == activity.accountId) {
				noData = !activity.applyStatus(data);
			} 
			if (noData) {
				activity.accountHelper.registerCallback(
						CallbackType2.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED.getId(), 
						activity.refreshHandler);
			}
		}
	}
}

package com.pelvitec.Z7.app.preferences;

import android.os.Handler;
import android.os.Message;

/**
 * Handler used to reload the preferences of the activity's account.
 * */
class PreferenceReloadHandler extends Handler {

	final PreferenceBaseActivity activity;

	PreferenceReloadHandler(PreferenceBaseActivity anActivity) {
		super();
		this.activity	= anActivity;

	}
	@Override
	public void handleMessage(Message msg) {

		// Skips reloading while the activity is finishing.
		if (!activity.isFinishing()) {
			switch (msg.what) {

			case 1002:
				// Message 1002 reloads preferences for the activity's current account id.
				activity.loadPreferences(activity.accountId);
				break;

			default:
				// do nothing;
			}
		}

	}
}

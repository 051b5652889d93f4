/*
 * Dialog button listener that resets the app lock and then opens the general preferences screen
 * from the same activity.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;

final class AppLockSettingsListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	AppLockSettingsListener(Activity activity) {
		this.activity = activity;
	}
	
    public void onClick(final DialogInterface iface, int which) {
        final Activity prefActivity = activity;       
        AppLock.resetAppLock(activity);
        // Runs after resetAppLock for any button id, so the preferences screen always follows the
        // reset.
        prefActivity.startActivity(new Intent(prefActivity, GeneralPreferencesActivity.class));
    }
}

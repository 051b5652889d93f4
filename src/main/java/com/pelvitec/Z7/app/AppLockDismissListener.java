/*
 * Dialog button listener that resets the app lock for its activity, whatever button id is passed.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class AppLockDismissListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	AppLockDismissListener(Activity activity) {
		this.activity = activity;
	}
	
    public void onClick(final DialogInterface iface, int id) {
    	AppLock.resetAppLock(activity);
    }
}

/*
 * Dialog cancel listener that resets the app lock for its activity when the dialog is cancelled,
 * for example with the back key.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class AppLockCancelListener implements DialogInterface.OnCancelListener {

	final Activity activity;

	AppLockCancelListener(Activity activity) {
		this.activity = activity;
	}

    public void onCancel(DialogInterface iface) {
    	AppLock.resetAppLock(activity);
    }
}

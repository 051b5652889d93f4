/*
 * ListActivity base with the same app-lock hooks and request-code handling as Z7AppBaseActivity,
 * but without service callbacks or dialogs. Subclasses set appLockEnabled to have the lock resumed
 * on pause and enforced on resume.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Base class for activity allowing control by App Lock
 */
public class Z7AppBaseListActivity extends ListActivity {

	protected boolean appLockEnabled = false;

	@Override
	protected void onPause() {
		if (appLockEnabled) {
			AppLock.resumeAppLock(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appLockEnabled) {
			AppLock.enforceAppLock(this);
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7AppBaseListActivity",
					"Received activity result req:" + req + " res:" + res
							+ " data:" + data);
		}
		// A cancel result for request 24051 or 24052 sends the user to the home screen and
		// finishes this activity. RESULT_OK does nothing, and other request codes go to the
		// superclass.
		switch (req) {
		case 24051:
			if (res == Activity.RESULT_OK) {
			} else if (res == Activity.RESULT_CANCELED) {
				// bring the user to home screen
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				finish();
			}
			break;

		case 24052:
			if (res == Activity.RESULT_OK) {
			} else if (res == Activity.RESULT_CANCELED) {
				// bring the user to home screen
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				finish();
			}
			break;

		default:
			super.onActivityResult(req, res, data);
			break;
		}
	}
}

/*
 * Runs when the app lock timer fires. It locks the app once the lock delay has passed since the
 * last recorded use, and otherwise schedules the timer again for the time that remains.
 */
package com.pelvitec.Z7.app;

import android.content.Context;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

final class AppLockTimeoutTask implements Runnable {

	@Override
	public void run() {
		// Cleared before the checks, so the handler reference is null even when neither a lock nor
		// a reschedule follows.
		AppLock.lockHandler = null;
		if (AppLock.currentActivity != null && AppLock.hasPassword((Context) AppLock.currentActivity)) {
			// If current time is >Tlast+Tlock, launch the lock dialog
			// If current time is <Tlast+Tlock, reset the timer to Tlast+Tlock
			final long Tlast = UnsharedCommon.getSharedPrefs().getLong("setting_app_lock_last_app_usage_time", -1);
			// Example: last use at 1000 ms with a 300000 ms delay, checked at 250000 ms, leaves
			// 51000 ms, so the timer is rescheduled for that long.
			final long timeDelta = Tlast + AppLock.getLockDelayMillis(AppLock.currentActivity) - System.currentTimeMillis();
			if (timeDelta <= 0) {
				if (Z7Logger.isLoggable(Level.INFO))
				    Z7Logger.log(Level.INFO, "AppLock", "App locked due to timeout.");
				// The validation-requested flag is committed before the password screen is
				// launched.
				UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_lock_password_validation_requested", true).commit();
				AppLock.launchPasswordScreen();
			} else {
				AppLock.scheduleLockTimer(timeDelta);
			}
		}
	}

}

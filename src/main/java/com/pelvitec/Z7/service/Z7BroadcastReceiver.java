package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;

import java.io.File;
import java.util.logging.Level;

/**
 * Receives boot and package broadcasts and delegates the real work out as appropriate.
 */
public class Z7BroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "Z7BroadcastReceiver",
			      "onReceive() start, intent: " + intent);
		}

		String data = intent.getDataString();
		String action = intent.getAction();

		// Starting at boot uses the same action and extra as the SMS trigger path, minus the
		// payload.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Intent activityIntet = new Intent("com.pelvitec.action.SERVICE_AUTO_START", null, ctx,
			      Z7Service.class);
			activityIntet.putExtra(Intent.EXTRA_INTENT, "com.pelvitec.action.SERVICE_AUTO_START");
			ctx.startService(activityIntet);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
				|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// On install/upgrade -- Check if we're getting installed or upgraded
			if ("package:com.pelvitec.Z7".equals(data)) {
				// Only this package's own install or replace reaches here. Any stored Z7.apk left
				// over from an upgrade is removed.
				File file = ctx.getFileStreamPath("Z7.apk");
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7BroadcastReceiver",
					      "Upgrade file (is it Z7.apk?): " + file);
				}
				if (file != null && file.exists()) {
					// Remove the stored upgrade file
					file.delete();
				}
				// Upgrade preferences are cleared whether or not the file existed.
				UnsharedCommon.clearUpgradePrefs();
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// If this is our own package, return immediately
			if ("package:com.pelvitec.Z7".equals(data))
				return;

			// On package removal unregister all listeners registered by the removed application
			if (isAccountConfigured(ctx)) {
				// Listeners are unregistered only when the removed package's data is also removed.
				// A replace-style removal keeps the data and skips this.
				if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
					String pckgName = extractPackageName(intent.getDataString());

					if (!CommonUtils.isNullOrEmpty(pckgName)) {
						// Relies on Z7App already holding a running service instance.
						ThirdPartAppManager.getInstance(Z7App.getInstance().getService(), null)
						      .unregisterAll(pckgName);
					}
				}
			}
		} else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
			// If package was "cleared" clear its resources
			if (isAccountConfigured(ctx)) {
				String pckgName = extractPackageName(intent.getDataString());

				if (!CommonUtils.isNullOrEmpty(pckgName)) {
					ThirdPartAppManager.getInstance(Z7App.getInstance().getService(), null)
					      .clearApps(pckgName);
				}
			}
		}
	}

	/**
	 * Check if application is configured with account, this is done by checking if account
	 * authenticators is set, if it is not return that account is configured
	 * 
	 * @param context
	 *           - Context
	 * @return
	 */
	private boolean isAccountConfigured(Context context) {
		// Returns true when the authenticator string is empty. Despite the method name, a
		// configured authenticator yields false.
		String type = Z7App.getInstance().getResources()
		      .getString(R.string.account_authenticators);

		return CommonUtils.isNullOrEmpty(type);
	}

	/**
	 * Extract package name from data string provided by {@link Intent}
	 * 
	 * @param data
	 *           - intent data
	 * @return
	 */
	private String extractPackageName(String data) {
		// If there is no ":", indexOf gives -1 and the index becomes 0, so the whole string is
		// returned. A null data string throws.
		int pkgIndex = data.indexOf(":") + 1;
		String pkgName = "";

		// A trailing ":" leaves nothing after it, so the result is an empty string, which the
		// callers skip.
		if (pkgIndex < data.length())
			pkgName = data.substring(pkgIndex);

		return pkgName;
	}
}

/*
 * Receives bundle callbacks for the home screen, maps each event-id to a CallbackType2 and
 * dispatches it to the matching AbstractHomeActivity method. Events with no known type are
 * dropped. Upgrade notifications open a prompt or an info dialog only while the activity's
 * forceRefresh flag is set, and this handler clears that flag after either outcome. Without the
 * flag, the notification only logs a warning.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.app.provisioning.ProvUpgrade;

import java.util.logging.Level;

class HomeCallbackHandler extends AppCallback {
    final AbstractHomeActivity activity;
	
	public HomeCallbackHandler (AbstractHomeActivity activity, Handler handler) {
		super(handler);
		this.activity = activity;
	}
	
	@Override
	public void onBundleCallback(Bundle callback) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "HomeActivity listener. " + callback);
		}
		
		final CallbackType2 type = CallbackType2.fromId(callback.getInt("event-id"));
		// A null type means the id maps to no known event, so the callback is ignored.
		if (type == null) return;
		
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "handling " + type);
		}
		switch (type) {
		case Z7_CALLBACK_UPGRADE_AVAILABLE:
		
			final int upgrade_type = callback.getInt("upgrade_type");		
			// The upgrade frame is updated for every upgrade notification, including ones that
			// lead to no prompt.
			activity.updateUpgradeFrame(upgrade_type);		
		
			// With forceRefresh set, any upgrade_type other than -1 opens ProvUpgrade in prompt
			// mode. A value of -1 falls through to the no-new-upgrades dialog.
			if(activity.forceRefresh && upgrade_type != -1){
				// if upgrade with prompt then launch prompt activity
				final Intent intent = new Intent();
				intent.setClass(activity, ProvUpgrade.class);
				intent.putExtra("prompt", true);
				intent.putExtra("upg_type", upgrade_type);
				activity.startActivity(intent);
				// Clearing the flag means a later notification that was not requested only logs a
				// warning.
				activity.forceRefresh = false;
			} else if (activity.forceRefresh){
				// inform user that no new upgrades have been retrieved.
				activity.forceRefresh = false;
				new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.general_product_name)
					.setMessage(R.string.user_messages_no_new_upgrades)
					.setPositiveButton(R.string.button_ok, null)
					.create()
					.show();
			}
			else {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "AbstractHomeActivity","Received upgrade available notification without a request");
				}					
			}
			break;
		case Z7_CALLBACK_ACCOUNT_ADDED:
		case Z7_CALLBACK_ACCOUNT_REMOVED:
			// A NullPointerException from loadAccounts is caught and logged at SEVERE instead of
			// escaping this callback.
			try {
				activity.loadAccounts();
			}
			catch(NullPointerException e) {
				if(Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "AbstractHomeActivity", "TwError", e);
				}				
			}
			break;
			
		case Z7_CALLBACK_CONNECT_STATE_CHANGED:
			activity.onContentReady();
			break;

		case Z7_CALLBACK_RELOGIN_REQUIRED:
			activity.saveState(callback);
			break;

		case Z7_CALLBACK_IGNORE_CERT_REQUIRED:
			// State is not restored once the activity is finishing.
			if (!activity.isFinishing()) activity.restoreState(callback);
			break;
			
		case Z7_CALLBACK_LOGIN_RESULT:
			// A missing obj flag defaults to false, which is then passed to setLoading.
			activity.setLoading(callback.getBoolean("obj", false));
			break;
			
		case Z7_CALLBACK_PROVISIONING_VALIDATION_REQUIRED:
			activity.startMsisdnValidation();
			break;
		}
	}
}

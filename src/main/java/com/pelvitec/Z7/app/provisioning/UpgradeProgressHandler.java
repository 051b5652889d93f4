/*
 * Updates the upgrade progress dialog from message 82. A false status opens a retry-or-cancel
 * dialog. Otherwise progress is read from the default prefs: a complete download triggers the
 * install, while a partial one updates the percentage and asks the service for its version again.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class UpgradeProgressHandler extends Handler {
    final ProvUpgrade activity;

    UpgradeProgressHandler(ProvUpgrade activity) {
        // Without a Looper argument, the handler binds to the creating thread's looper, so it must
        // be built on a thread that has one.
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the activity is finishing, or before the dialog exists, are
        // dropped so no dead UI is touched.
        if (activity.isFinishing() || activity.progressDialog == null) {
            return;
        }
        if (msg.what == 82) {
            // A missing obj counts as success; a non-Boolean obj throws ClassCastException.
            boolean status = msg.obj == null ? true : (Boolean) msg.obj;
            if (!status) {

                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.general_error_text)
                        .setMessage(R.string.general_unknown_error_msg_text)
                        .setPositiveButton(
                        R.string.button_tryagain,
                        new UpgradeRetryListener(this)
                )
                        .setNegativeButton(
                        R.string.button_cancel,
                        new UpgradeCancelListener(this)
                )
                        .create().show();
            } else {
                Prefs defaultPrefs = UnsharedCommon.getDefaultPrefs();
                // -1 marks a missing value, so the checks below require total > 0.
                int total = defaultPrefs.getInt("active_upgrade_size", -1);
                int downloaded = defaultPrefs
                        .getInt("active_upgrade_downloaded_bytes", -1);
                // With total 4000000, downloaded 4000000 installs and downloaded 1000000 sets
                // progress to 25.
                if (total > 0 && total == downloaded) {
                    activity.progressDialog.setProgress(100);
                    int int1 = defaultPrefs.getInt("active_upgrade_type", 0);
                    // Upgrade type 0, which is also the default, selects the forced-upgrade
                    // installing message.
                    int resId = (int1 == 0) ? R.string.user_messages_forced_upgrade_installing
                            : R.string.user_messages_upgrade_installing;
                    activity.progressDialog.setMessage(activity.getString(resId));
                    // Callback 82 is unregistered before the install so that later progress
                    // messages are not handled.
                    activity.accountHelper.unregisterCallback(82, activity.handler9);
                    activity.installDownloadedUpgrade();
                } else if (total > 0 && downloaded > 0) {
                    activity.progressDialog.setProgress(downloaded * 100 / total);
                    try {
                        if (activity.app.isServiceConnected()) {
                            activity.app.getServiceInterface().getVersion();
                        }
                    } catch (RemoteException e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.logThrown(Level.SEVERE,
                                    "ProvisioningUpgrade", e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }
}

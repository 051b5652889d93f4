package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppLockPasswordSelection;

/**
 * Guards the app lock checkbox: it cannot be turned off while an email account is present, and
 * turning it on requires choosing a password.
 */
class AppLockPreferenceListener implements Preference.OnPreferenceChangeListener {
    final GeneralPreferencesActivity activity;

    AppLockPreferenceListener(GeneralPreferencesActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.hasKey()) {
            // Only the app lock checkbox is handled; other preferences pass through unchanged.
            if (preference.getKey().compareTo("checkbox_app_lock_enabled") == 0) {
                // While an email account exists, the dialog's button and dismiss listeners both
                // set the checkbox back to checked.
                if (AppLock.isEmailAccountPresent()) {
                    // an account requires app lock, so it cannot be deactivated. We need to force the user to keep app lock active.
                    AlertDialog messageDialog = new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(
                                    activity.getString(R.string.lockplugin_required_by_account_cannot_deactivate))
                            .setNeutralButton(R.string.button_ok, new ResetCheckboxOnClickListener(this)).create();

                    // set dismiss listener for when the user clicks the back button thus not hitting the button
                    messageDialog.setOnDismissListener(new ResetCheckboxOnDismissListener(this));

                    messageDialog.show();
                } else {
                    // Assumes the new value is a Boolean.
                    if (((Boolean) newValue)) {
                        // launch the password selection to force the user to enter a password for the plugin
                        Intent intent = new Intent(activity, AppLockPasswordSelection.class);
                        intent.putExtra("extra_launch_type_general_settings", true);
                        // Request code 101 identifies the password selection result when it
                        // returns to the activity.
                        activity.startActivityForResult(intent, 101);
                    } else {
                        // Turning the lock off disables the password preference and clears the
                        // stored password.
                        activity.appLockPasswordPreference.setEnabled(false);
                        // remove the password
                        AppLock.clearPassword(activity);
                    }
                }
            }
        }

        // Always accepts the change; the dialog path undoes it afterwards by re-checking the box.
        return true;
    }

}

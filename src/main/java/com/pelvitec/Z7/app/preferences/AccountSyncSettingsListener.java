package com.pelvitec.Z7.app.preferences;

import android.accounts.Account;
import android.content.Intent;
import android.preference.Preference;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Opens the system account sync settings screen for the account this activity edits.
 */
class AccountSyncSettingsListener implements Preference.OnPreferenceClickListener {

    final EmailAccountPreferencesActivity activity;

    AccountSyncSettingsListener(EmailAccountPreferencesActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Invoke the account sync settings
        Intent syncIntent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");

        Account account = activity.findAccount();

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "EmailAccountPreferencesActivity", "Starting intent with account "
                    + account);
        }
        // If we have an account, send it to the settings activity so it can take them there
        if (account != null) {
            // Without this extra the settings screen opens at its general page instead of this
            // account.
            syncIntent.putExtra("account", account);
        }

        activity.startActivity(syncIntent);
        // Always reports the click as handled, whether or not an account was found.
        return true;

    }
}

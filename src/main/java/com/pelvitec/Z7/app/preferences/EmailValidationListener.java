package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.preference.Preference;

import com.pelvitec.Z7.R;

/**
 * Rejects a new preference value that is not a valid list of e-mail addresses and shows an error
 * dialog.
 */
class EmailValidationListener implements Preference.OnPreferenceChangeListener {

    final EmailAccountPreferencesActivity activity;

    EmailValidationListener(EmailAccountPreferencesActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean retVal = true;
        // Assumes the new value is a String; another type throws ClassCastException.
        String key = (String) newValue;

        if (!EmailAccountPreferencesActivity.isEmailList(key)) {
            new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                    R.string.general_error_text).setMessage(R.string.error_invalid_email)
                    .setPositiveButton(R.string.button_ok, null).create().show();

            // dont commit the invalid value
            retVal = false;
        }

        // Returning false keeps the stored value unchanged.
        return retVal;
    }
}

/*
 * Puts the app-lock checkbox back to checked when the dialog button is pressed, so a refused
 * deactivation still shows the setting as enabled.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class ResetCheckboxOnClickListener implements DialogInterface.OnClickListener {

    final AppLockPreferenceListener owner;

    ResetCheckboxOnClickListener(AppLockPreferenceListener anOwner) {
        owner = anOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.appLockEnabledPreference.setChecked(true);
    }

}

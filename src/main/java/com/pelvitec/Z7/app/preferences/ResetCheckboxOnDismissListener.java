/*
 * Re-checks the app-lock checkbox whenever the dialog is dismissed, including by the back key; if
 * the button listener already ran, checking it again changes nothing.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class ResetCheckboxOnDismissListener implements DialogInterface.OnDismissListener {

    final AppLockPreferenceListener owner;

    ResetCheckboxOnDismissListener(AppLockPreferenceListener anOwner) {
        owner = anOwner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.activity.appLockEnabledPreference.setChecked(true);
    }

}

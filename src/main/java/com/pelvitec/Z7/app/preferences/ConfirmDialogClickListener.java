/*
 * Answers a confirmation dialog: a confirming instance resolves the activity's account id, and any
 * other instance re-registers the activity's service callback instead.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    final EmailAccountPreferencesActivity activity;
    final boolean confirmed;

    ConfirmDialogClickListener(EmailAccountPreferencesActivity anActivity, boolean confirm) {
        activity = anActivity;
        confirmed = confirm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The branch is fixed when the listener is built; which button was pressed is never read.
        if (confirmed) {
            activity.resolveAccountId();
        } else {
            activity.registerServiceCallback();
        }
    }
}

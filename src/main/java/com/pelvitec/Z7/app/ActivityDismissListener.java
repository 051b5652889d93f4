/*
 * On dismissal of any dialog using this listener, clears the activity class's shared static
 * subscription-dialog reference; the stored activity itself is not used.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class ActivityDismissListener implements DialogInterface.OnDismissListener {
    final Z7AppBaseActivity activity;
    ActivityDismissListener(Z7AppBaseActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog) {
        Z7AppBaseActivity.subscriptionDialog = null;
    }
}

/*
 * Cancel listener for subscription dialogs. It first passes the cancellation to SubscriptionStatus
 * for the activity, then finishes the activity when the flag is set.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class SubscriptionCancelListener implements DialogInterface.OnCancelListener {
    final Activity activity;
    final boolean finishOnCancel;

    SubscriptionCancelListener(Activity activity1, boolean flag) {
        activity = activity1;
        finishOnCancel = flag;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface) {
        SubscriptionStatus.onDialogCancel(activity);
        if (finishOnCancel)
            activity.finish();
    }
}

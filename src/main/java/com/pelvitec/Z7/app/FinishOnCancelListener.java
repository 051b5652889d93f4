/*
 * Cancel listener that finishes the given activity when its dialog is cancelled, but only if it
 * was built with a true flag.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final boolean finishOnCancel;
    final Activity activity;

    FinishOnCancelListener(boolean flag, Activity activity1) {
        finishOnCancel = flag;
        activity = activity1;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface) {
        // With a false flag the cancel does nothing beyond the dialog closing.
        if (finishOnCancel)
            activity.finish();
    }
}

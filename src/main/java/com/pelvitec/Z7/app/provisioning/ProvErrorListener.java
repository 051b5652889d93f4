package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the set-up screen once its error has been seen.
 */
class ProvErrorListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Activity activity;

    ProvErrorListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}

/*
 * Dialog button handler that closes the dialog, then ends ImUrlActivity with RESULT_CANCELED so
 * its caller receives a cancel result.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final ImUrlActivity activity;

    CancelDialogListener(ImUrlActivity imUrlActivity) {
        this.activity = imUrlActivity;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        di.dismiss();
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }
}

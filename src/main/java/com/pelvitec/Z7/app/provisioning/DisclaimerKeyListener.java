package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * BACK while the disclaimer page loads closes the screen.
 */
class DisclaimerKeyListener implements DialogInterface.OnKeyListener {
    final ProvWebDisclaimer activity;

    DisclaimerKeyListener(ProvWebDisclaimer activity) {
        this.activity = activity;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            activity.dismissProgressDialog();
            activity.finish();
            return true;
        }
        return false;
    }
}

/*
 * Handles the button that confirms cancelling the progress screen: it logs at FINEST, then reports
 * RESULT_CANCELED and closes the activity.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class CancelApprovedListener implements DialogInterface.OnClickListener{
    final ProvProgress activity;

    CancelApprovedListener(ProvProgress activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface p1, int p2) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ProvProgress", "cancel approved.");
        }

        // The result is set before finish() so that the caller's onActivityResult receives it.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}

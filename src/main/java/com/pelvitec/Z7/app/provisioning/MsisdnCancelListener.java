/*
 * Ends MSISDN validation as unsuccessful by passing false to finishValidation, whichever dialog
 * button was pressed.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class MsisdnCancelListener implements DialogInterface.OnClickListener {

    final MsisdnValidationActivity activity;

    MsisdnCancelListener(MsisdnValidationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.finishValidation(false);
    }
}

package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Asks the service to validate the phone number again.
 */
class RetryValidationClickListener implements DialogInterface.OnClickListener {
    final MsisdnValidationActivity activity;

    RetryValidationClickListener(MsisdnValidationActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.validateMsisdn();
    }
}

package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Subscription error on sign-in, declined: the sign-in page closes.
 */
class ErrorNegativeListener implements DialogInterface.OnClickListener {
    final ProvLogin login;

    ErrorNegativeListener(ProvLogin login) {
        this.login = login;
    }

    public void onClick(DialogInterface dialog, int which) {
        login.setResult(Activity.RESULT_CANCELED);
        login.finish();
    }
}

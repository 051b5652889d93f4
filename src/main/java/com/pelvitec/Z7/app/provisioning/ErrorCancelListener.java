package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Subscription error on sign-in, cancelled: the sign-in page closes.
 */
class ErrorCancelListener implements DialogInterface.OnCancelListener {
    final ProvLogin login;

    ErrorCancelListener(ProvLogin login) {
        this.login = login;
    }

    public void onCancel(DialogInterface dialog) {
        login.setResult(Activity.RESULT_CANCELED);
        login.finish();
    }
}

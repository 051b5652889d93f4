package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Subscription error on sign-in: opens the subscription page (request 204 closes the sign-in
 * page when it returns).
 */
class ErrorPositiveListener implements DialogInterface.OnClickListener {
    final ProvLogin login;

    ErrorPositiveListener(ProvLogin login) {
        this.login = login;
    }

    public void onClick(DialogInterface dialog, int which) {
        login.startActivityForResult(new Intent(login, ProvSubscriptionRenewal.class), 204);
    }
}

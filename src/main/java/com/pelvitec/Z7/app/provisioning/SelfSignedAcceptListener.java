package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * The user trusts the server's self-signed certificate: the sign-in is sent again, allowing it.
 */
class SelfSignedAcceptListener implements DialogInterface.OnClickListener {
    final ProvLogin login;

    SelfSignedAcceptListener(ProvLogin login) {
        this.login = login;
    }

    public void onClick(DialogInterface dialog, int which) {
        login.ignoreCertificate = true;
        login.nextClickListener.onClick(null);
    }
}

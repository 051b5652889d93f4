package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * The user does not trust the certificate: the sign-in page stays, and later tries check it.
 */
class SelfSignedRejectListener implements DialogInterface.OnClickListener {
    final ProvLogin login;

    SelfSignedRejectListener(ProvLogin login) {
        this.login = login;
    }

    public void onClick(DialogInterface dialog, int which) {
        login.ignoreCertificate = false;
    }
}

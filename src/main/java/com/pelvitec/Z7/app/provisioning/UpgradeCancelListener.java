package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Closes the upgrade activity, reached through the handler, when the failure dialog's cancel
 * button is pressed.
 */
class UpgradeCancelListener implements DialogInterface.OnClickListener {
    final UpgradeProgressHandler handler;

    UpgradeCancelListener(UpgradeProgressHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface p1, int p2) {
        handler.activity.finish();
    }
}

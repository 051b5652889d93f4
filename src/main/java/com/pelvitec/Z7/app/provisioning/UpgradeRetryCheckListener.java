package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Dismisses dialog 32, then installs the upgrade if it is already downloaded and shows dialog 33
 * otherwise.
 */
class UpgradeRetryCheckListener implements DialogInterface.OnClickListener {

    final ProvUpgrade activity;

    UpgradeRetryCheckListener(ProvUpgrade activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface p1, int p2) {
        activity.dismissDialog(32);
        if (activity.isUpgradeDownloaded()) {
            activity.installDownloadedUpgrade();
        } else {
            activity.showDialog(33);
        }
    }
}

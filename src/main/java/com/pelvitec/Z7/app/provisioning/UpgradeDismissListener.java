package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Dismisses dialog 32 and then closes the upgrade activity, whichever dialog button was pressed.
 */
class UpgradeDismissListener implements DialogInterface.OnClickListener{
    final ProvUpgrade activity;

    UpgradeDismissListener(ProvUpgrade activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface p1, int p2) {
        activity.dismissDialog(32);
        activity.finish();
    }
}

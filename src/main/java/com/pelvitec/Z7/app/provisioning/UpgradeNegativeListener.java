/*
 * Handles "No" on the upgrade dialog: type 0 finishes the connector list screen, and any other
 * type just dismisses the dialog.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class UpgradeNegativeListener implements DialogInterface.OnClickListener
{
    final ConnectorsCallbackHandler   owner;
    /**
     * The upgrade type from the event bundle; 0 selects the finishing path.
     */
    final int                     upgradeType;
    
    UpgradeNegativeListener(final ConnectorsCallbackHandler owner, final int upgradeType)
    {
        this.owner = owner;
        this.upgradeType = upgradeType;
    }
    
    /** {@inheritDoc} */
    public void onClick(DialogInterface dialog, int which)
    {
        // in case of forced upgrade exit on "NO"
        if (upgradeType == 0)
        {
            owner.list.finish();
        } else
        {
            // dismiss upgrade dialog
            dialog.dismiss();
        }
    }
}

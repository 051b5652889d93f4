/*
 * Handles cancelling the upgrade dialog: type 0 finishes the connector list screen, and any other
 * type only dismisses the dialog.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class UpgradeCancelListener2 implements DialogInterface.OnCancelListener
{
    final ConnectorsCallbackHandler   owner;
    /**
     * The upgrade type as read from the event bundle, where 0 is the forced path.
     */
    final int                     upgradeType;
    
    UpgradeCancelListener2(final ConnectorsCallbackHandler owner, final int upgradeType)
    {
        this.owner = owner;
        this.upgradeType = upgradeType;
    }
    
    /** {@inheritDoc} */
    public void onCancel(final DialogInterface dialog)
    {
        // in case of forced upgrade exit on cancel
        if (upgradeType == 0)
        {
            owner.list.finish();
        } else
        {
            dialog.dismiss();
        }

    }
}

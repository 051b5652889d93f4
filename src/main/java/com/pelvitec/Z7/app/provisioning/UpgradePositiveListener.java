/*
 * Handles "Yes" on the upgrade dialog by starting ProvUpgrade, passing the upgrade type as the
 * "upg_type" extra.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.content.Intent;

class UpgradePositiveListener implements DialogInterface.OnClickListener
{
    final ConnectorsCallbackHandler   owner;
    final int                         upgradeType;
    
    UpgradePositiveListener(final ConnectorsCallbackHandler owner, final int upgradeType)
    {
        this.owner = owner;
        this.upgradeType = upgradeType;
    }
    
    /** {@inheritDoc} */
    public void onClick(DialogInterface dialog, int which)
    {
        Intent upg = new Intent(owner.list.getApplicationContext(), ProvUpgrade.class);
        upg.putExtra("upg_type", upgradeType);

        // Request code 206 identifies this launch when the result returns to the list screen's
        // onActivityResult.
        owner.list.startActivityForResult(upg, 206);
    }
}

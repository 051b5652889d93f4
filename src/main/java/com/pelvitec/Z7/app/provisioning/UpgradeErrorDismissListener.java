/*
 * Finishes the connector list screen when OK is tapped on the no-available-connectors error
 * dialog, for any button index.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class UpgradeErrorDismissListener implements DialogInterface.OnClickListener
{
    final ConnectorsCallbackHandler   owner;
    
    UpgradeErrorDismissListener(final ConnectorsCallbackHandler owner)
    {
        this.owner = owner;
    }
    
    /** {@inheritDoc} */
    public void onClick(DialogInterface dialog, int which)
    {
        // in case of general error exit on "OK"
        owner.list.finish();
    }
}

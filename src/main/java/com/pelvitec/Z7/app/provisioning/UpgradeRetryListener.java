package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Handles try again on the upgrade error dialog by asking the service for its version once more,
 * sent only while the service is connected. A RemoteException is only logged at SEVERE, so the
 * user sees no further dialog.
 */
class UpgradeRetryListener implements DialogInterface.OnClickListener{
    final UpgradeProgressHandler handler;

    UpgradeRetryListener(UpgradeProgressHandler handler) {
        this.handler = handler;
    }


    @Override
    public void onClick(DialogInterface p1, int p2) {
        try {
            if (handler.activity.app.isServiceConnected()) {
                handler.activity.app.getServiceInterface().getVersion();
            }
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(
                        Level.SEVERE,
                        "ProvisioningUpgrade",
                        e.getMessage(),
                        e
                );
            }
        }
    }
}

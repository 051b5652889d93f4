/*
 * Asks the service to start contacts and calendar sync for one account, each only when its flag is
 * set. Each part has its own try, so a RemoteException in the contacts part is logged and the
 * calendar part still runs.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class SyncActivationTask implements Runnable{
    final ProvSelectServices services;
    final boolean contactSync;
    final boolean calendarSync;

    SyncActivationTask(ProvSelectServices s, boolean contact, boolean calendar) {
        this.services = s;
        this.contactSync = contact;
        this.calendarSync = calendar;
    }


    @Override
    public void run() {
        if (contactSync) {
            try {
                // This call checks getServiceInterface() for null first, like the line below it.
                if (services.isMsn && services.app.getServiceInterface() != null) {
                    // For MSN accounts, the status text is set to null before contacts sync is
                    // requested.
                    services.app.getServiceInterface().setStatusText(services.accountId, null);
                }
                if (services.app.getServiceInterface() != null) {
                    // Contacts passes 258 and calendar passes 257, both with 1; each request is
                    // skipped silently while the service interface is null.
                    services.app.getServiceInterface().getMessageCount(services.accountId, 258, 1);
                }
            } catch (RemoteException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "ProvActivity", "contact sync acticativation", e);
                }
            }
        }

        if (calendarSync) {
            try {
                if (services.app.getServiceInterface() != null)
                services.app.getServiceInterface().getMessageCount(services.accountId, 257, 1);
            } catch (RemoteException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "ProvActivity", "contact sync acticativation", e);
                }
            }
        }
    }
}

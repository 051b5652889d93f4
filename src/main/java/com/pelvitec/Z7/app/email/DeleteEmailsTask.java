/*
 * Asks the remote service to delete a batch of emails, identified by Z7EmailId, when the task
 * runs.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.preferences.common.Z7RemoteService;

import java.util.logging.Level;

/**
 * Delete several emails at once
 */
class DeleteEmailsTask implements Runnable {
    final EmailListActivity activity;
    final Z7EmailId[] ids;

    DeleteEmailsTask(EmailListActivity activity, Z7EmailId[] ids) {
        this.activity = activity;
        this.ids = ids;
    }

    @Override
    public void run() {
        try {
            // With no service connection nothing is sent, and the ids are dropped without a retry
            // or a log entry.
            if (activity.app.isServiceConnected()) {
                Z7RemoteService service = activity.app.getServiceInterface();

                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "EmailListActivity", "Calling service to delete emails");
                }

                service.deleteEmails(ids);
            }
        } catch (RemoteException ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "EmailListActivity", "Deleting emails failed", ex);
            }
        }
    }
}

/*
 * Applies a read or unread state to a batch of emails through the remote service when run. The ids
 * and the markRead flag go to moveEmails in one call. Only when markRead is true are the accounts
 * of those emails then resumed. Nothing happens when the service is not connected.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.preferences.common.Z7RemoteService;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Mark several emails at once
 */
class MarkReadTask implements Runnable {
    final EmailListActivity activity;
    final Z7EmailId[] ids;
    final boolean markRead;

    MarkReadTask(EmailListActivity activity, Z7EmailId[] ids, boolean markRead) {
        this.activity = activity;
        this.ids = ids;
        this.markRead = markRead;
    }

    @Override
    public void run() {
        try {
            if (activity.app.isServiceConnected()) {
                Z7RemoteService service = activity.app.getServiceInterface();
                service.moveEmails(ids, markRead);

                if (markRead) {
                    // Resume each distinct account of the marked emails once.
                    Set<Integer> resumedAccounts = new HashSet<Integer>();
                    // Example: ids from accounts 3, 3 and 7 call resumeAccount(3) and then
                    // resumeAccount(7), each once, in first-seen order.
                    for (Z7EmailId id : ids) {
                        int accountId = id.getAccountId();
                        if (!resumedAccounts.contains(accountId)) {
                            service.resumeAccount(accountId);
                            resumedAccounts.add(accountId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "EmailListActivity", "Setting mail read state failed", ex);
            }
        }
    }
}

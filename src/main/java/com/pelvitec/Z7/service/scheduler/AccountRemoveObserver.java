/*
 * Listens for the response to a send and deletes the held account when the send is answered, by
 * success or by nack, but only while the account is not connected. A timeout only logs and leaves
 * the account in place.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

public class AccountRemoveObserver implements ResponseListener {

    private Account2 account;

    public AccountRemoveObserver(Account2 account) {
        this.account = account;
    }

    @Override
    public void onTimeout(TransportAddress peerAddr, Object cookie) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Scheduler",
                    "AccountRemoveObserver.sendTimedOut");
        }
    }

    @Override
    public void onSuccess(TransportAddress peerAddr, Object cookie) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Scheduler",
                    "AccountRemoveObserver.sendSucceeded");
        }

        // A connected account is kept; onNack makes the same check before deleting.
        if (!account.connected) {
            account.deleteAccount();
        }
    }

    @Override
    public void onNack(TransportAddress peerAddr, Object cookie, byte nackCode) {

        if (!account.connected) {
            account.deleteAccount();

        }
    }
}

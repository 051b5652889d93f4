package com.pelvitec.Z7.app.provisioning;

import android.os.Message;
import android.os.RemoteException;

import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Base of the set-up screens that add an account: they receive the account results (event 98
 * for an account added, 99 for a validated OWA address) while they are shown.
 */
public class ProvBaseActivity extends ProvBaseScreen {

    /**
     * Set when the user accepts the server's self-signed certificate; sent with the next try.
     */
    boolean ignoreCertificate;

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        accountHelper.registerCallback(98, handler);
        accountHelper.registerCallback(99, handler);
    }

    @Override
    protected void unregisterHandlers() {
        super.unregisterHandlers();
        accountHelper.unregisterCallback(98, handler);
        accountHelper.unregisterCallback(99, handler);
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == 98 || msg.what == 99) {
            handleAccountResult(msg);
        } else {
            super.handleMessage(msg);
        }
    }

    /**
     * An account result; the screens that add accounts override this.
     */
    protected void handleAccountResult(Message msg) {
    }

    /**
     * The device policy of the new work account is in place: the service goes on with the
     * account.
     */
    protected void onSmsServiceActivated(int accountId) {
        try {
            if (AccountService.isConnected()) {
                AccountService.getService().clearAccount(accountId);
            }
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.logThrown(Level.SEVERE, "ProvBaseActivity", "clearAccount", e);
        }
    }

    /**
     * The device policy was refused: the account cannot be used, so the progress screen closes.
     */
    protected void onSmsServiceDeactivated(int accountId) {
        finishActivity(201);
    }
}

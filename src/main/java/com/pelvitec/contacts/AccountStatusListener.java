/*
 * Records an account's connection state whenever its connection goes up or down. Both callbacks
 * run the same update. The update reads isOnline at that moment and writes 1 or 0 into the status2
 * column of the accounts provider row whose account_id matches. It then broadcasts the account's
 * status details through CallbackDispatcher.
 */
package com.pelvitec.contacts;

import android.content.ContentValues;

import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.connection.ConnectionListener;

class AccountStatusListener implements ConnectionListener {
    final ClientCore owner;
    final Account2 account;

    AccountStatusListener(ClientCore clientCore, Account2 account2) {
        this.owner = clientCore;
        this.account = account2;
    }

    @Override
    public void onConnected() {
        updateAccountStatus();
    }

    @Override
    public void onDisconnected() {
        updateAccountStatus();
    }

    private void updateAccountStatus() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status2", Integer.valueOf(this.account.getConnection().isOnline() ? 1 : 0));
        this.owner.context.getContentResolver().update(AccountContract.accountsUri, contentValues, "account_id=" + this.account.getAccountId(), null);
        CallbackDispatcher.getInstance().broadcastAccountStatusDetails(this.account);
    }
}

/*
 * Applies the presence chosen in a dialog list to one account row.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import java.util.ArrayList;

class AccountPickListener implements DialogInterface.OnClickListener {
    final ImHomeActivity$AccountsImHomeAdapter adapter;
    final ArrayList accounts;
    final StatusSpinner account;

    AccountPickListener(ImHomeActivity$AccountsImHomeAdapter adapter, ArrayList list, StatusSpinner b1) {
        super();
        this.adapter = adapter;
        this.accounts = list;
        this.account = b1;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        // Index i picks a PresenceEntry from accounts. A null status message becomes "", so the
        // row's current text is sent again unchanged along with the new presence.
        PresenceEntry toggle = (PresenceEntry) this.accounts.get(i);
        String message = this.account.statusMessage != null ? this.account.statusMessage : "";
        adapter.updatePresence(this.account, toggle.getPresenceId(), message);
    }
}

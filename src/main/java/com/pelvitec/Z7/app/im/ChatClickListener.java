/*
 * Click handler for one account row that opens the presence menu for that row's StatusSpinner
 * through the adapter.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

class ChatClickListener implements View.OnClickListener {
    final ImHomeActivity$AccountsImHomeAdapter adapter;
    final StatusSpinner account;

    ChatClickListener(ImHomeActivity$AccountsImHomeAdapter adapter, StatusSpinner b1) {
        super();
        this.adapter = adapter;
        this.account = b1;
    }

    @Override
    public void onClick(View view) {
        adapter.showPresenceMenu(this.account);
    }
}

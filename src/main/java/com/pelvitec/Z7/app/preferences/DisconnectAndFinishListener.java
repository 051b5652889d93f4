/*
 * Handles a dialog button by unpausing the given client account and then re-registering the
 * activity's service callback, in that order.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

import com.pelvitec.Z7.client.account.ClientAccount;

class DisconnectAndFinishListener implements DialogInterface.OnClickListener {
    final EmailAccountPreferencesActivity activity;
    final ClientAccount client;

    DisconnectAndFinishListener(EmailAccountPreferencesActivity anActivity, ClientAccount clientAccount) {
        this.activity = anActivity;
        this.client = clientAccount;
    }

    /**
     * Runs the same two steps whichever button fired it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        client.unpause();
        activity.registerServiceCallback();
    }
}

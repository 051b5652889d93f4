/*
 * Dialog button handler that sends a subscription-request roster action for the activity's contact
 * and opens a new chat for it when possible. It then closes ImUrlActivity with RESULT_OK.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class RosterSubscribeListener implements DialogInterface.OnClickListener {
    final ImUrlActivity activity;
    final int accountId;

    RosterSubscribeListener(ImUrlActivity imUrlActivity, int i) {
        this.activity = imUrlActivity;
        this.accountId = i;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        try {
            this.activity.app.getRequestDispatcher().getImService(this.accountId).sendMessage(this.activity.contactAddress, RosterAction.IM_ROSTER_REQUEST_SUBSCRIPTION, null);
            Intent getNewChatIntent = this.activity.getNewChatIntent(this.activity.providerName, this.activity.contactAddress);
            // No chat is opened when the intent is null or its accountId extra is 0, which is also
            // the default when the extra is absent.
            if (!(getNewChatIntent == null || getNewChatIntent.getIntExtra("accountId", 0) == 0)) {
                this.activity.startActivity(getNewChatIntent);
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "ImUrlActivity", e.getMessage(), e);
            }
        }
        di.dismiss();
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}

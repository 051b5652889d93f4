/*
 * Finishes the account preferences activity when it receives an account-removed message for the
 * account that activity is showing.
 */
package com.pelvitec.Z7.app.preferences;

import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class FinishOnAccountRemovedHandler extends Handler {

    final EmailAccountPreferencesActivity activity;

    FinishOnAccountRemovedHandler(EmailAccountPreferencesActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every incoming message is logged at FINEST before it is filtered.
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "EmailAccountPreferencesActivity", "handler:" + msg);
        }
        // Both checks are needed: a code-80 message whose arg1 names another account is ignored,
        // so removing a different account leaves this screen open.
        if ((msg.what == 80) && (msg.arg1 == activity.accountId)) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "EmailAccountPreferencesActivity",
                        "Finishing self due to account removed");
            }
            activity.finish();
        }
    }
}

/*
 * Refreshes the list activity's notification when the service reports a change in connection
 * state. The bundle's "event-id" int is mapped to a CallbackType2. Ids that map to no type, and
 * every type other than Z7_CALLBACK_CONNECT_STATE_CHANGED, are at most logged at FINEST and
 * otherwise ignored.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ConnectStateListener extends AppCallback {
    final EmailListActivity activity;

    public ConnectStateListener(EmailListActivity activity, Handler uiHandler) {
        super(uiHandler);
        this.activity = activity;
    }

    @Override
    public void onBundleCallback(Bundle bundle) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "EmailListActivity", "EmailListActivity listener. " + bundle);
        }

        CallbackType2 cb = CallbackType2.fromId(bundle.getInt("event-id"));
        // Guards the switch, which would throw on a null enum value.
        if (cb != null) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "EmailListActivity", "handling " + cb);
            }

            switch (cb) {
            case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                activity.refreshNotification();
                break;
            }
        }
    }
}

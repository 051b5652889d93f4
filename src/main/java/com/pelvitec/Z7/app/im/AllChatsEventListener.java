/*
 * Reacts to service callback bundles for the chats list. It acts only on connection-state changes,
 * which toggle the activity's blockedVisible flag and redraw the list.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackEvent;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class AllChatsEventListener extends AppCallback {
    final AllChatsActivity activity;

    public AllChatsEventListener(AllChatsActivity allChatsActivity, Handler h) {
        super(h);
        this.activity = allChatsActivity;
    }

    @Override
    public void onBundleCallback(Bundle bundle) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "AllChatsActivity", "ChatView listener. " + bundle);
        }
        // An unknown event-id maps to null, and the bundle is then ignored.
        CallbackEvent callback = CallbackEvent.fromId(bundle.getInt("event-id"));
        if (callback != null) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "AllChatsActivity", "handling " + callback);
            }
            switch (callback) {
                case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                    // A bundle without is_connected changes nothing. Otherwise the list is redrawn
                    // only when the value differs from blockedVisible: false followed by true
                    // refreshes once, and a second true does nothing.
                    if (bundle.containsKey("is_connected")) {
                        boolean is_connected = bundle.getBoolean("is_connected");
                        if (is_connected != this.activity.blockedVisible) {
                            this.activity.blockedVisible = is_connected;
                            this.activity.chatsAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

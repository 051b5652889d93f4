/*
 * Receives service status bundles for the instant messaging service and acts on them through its
 * owner. onStatus turns the "event-id" int into a CallbackType2 and ignores ids it cannot map.
 * Status-change events are forwarded, and a successful login switches the owner's mode, queues a
 * presence update and applies the login settings the owner holds pending. Events for another
 * account, identified by the "result" int, are dropped.
 */
package com.pelvitec.Z7.service.im;

import android.os.Bundle;

import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.ClientSetting;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ImCallbackHandler extends Z7ServiceCallbackStub {
    final ClientInstantMessagingService owner;

    protected ImCallbackHandler(ClientInstantMessagingService owner2) {
        this.owner = owner2;
    }

    @Override
    public void onStatus(Bundle bundle) {
        CallbackType2 eventType = CallbackType2.fromId(bundle.getInt("event-id"));
        if (eventType != null) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingService", "Z7ClientInstantMessagingService.onCallback " + eventType);
            }
            switch (eventType) {
                case Z7_NOTIFY_ENDPOINT_STATUS_CHANGED:
                case Z7_NOTIFY_ACCOUNT_STATUS_CHANGED:
                    // Only notifications for the owner's own account id pass, and the owner
                    // receives just the event type with null data.
                    if (bundle.getInt("result") == this.owner.store.getAccountId()) {
                        this.owner.onClientNotification(eventType, null);
                        return;
                    }
                    return;
                case Z7_CALLBACK_LOGIN_RESULT:
                    // Both a true "obj" flag, where an absent flag counts as false, and a matching
                    // account id are needed; a failed login or one for another account changes
                    // nothing.
                    if (bundle.getBoolean("obj", false) && bundle.getInt("result") == this.owner.store.getAccountId()) {
                        this.owner.setOperationMode(2);
                        this.owner.addTask(ImTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE, null);
                        if (this.owner.settings != null) {
                            if (this.owner.settings.hasAutoLogin()) {
                                this.owner.setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN, Boolean.valueOf(this.owner.settings.getAutoLogin()));
                            }
                            if (this.owner.settings.hasSavePassword()) {
                                this.owner.setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN, Boolean.valueOf(this.owner.settings.getSavePassword()));
                            }
                            if (this.owner.settings.hasPassword()) {
                                this.owner.setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_PASSWORD_STRING, this.owner.settings.getPassword());
                            } else {
                                this.owner.setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_PASSWORD_STRING, "");
                            }
                            // Clearing the pending settings after copying them means a later login
                            // result does not write them again; with settings already null only
                            // the mode change and the presence task happen.
                            this.owner.settings = null;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Callbacks arriving through this path are accepted and ignored.
     */
    @Override
    public void onCallback2(Z7ServiceCallback data) {
    }
}

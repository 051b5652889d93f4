/*
 * Second step of opening a new chat, run after the account's IM service has been set online.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.service2.ResultCallback;
import com.pelvitec.Z7.a.im.InstantMessagingService;

class NewChatCheckCallback implements ResultCallback {
    final InstantMessagingService connection;
    final NewChatLoadCallback parent;

    NewChatCheckCallback(NewChatLoadCallback newChatLoadCallback, InstantMessagingService service) {
        this.parent = newChatLoadCallback;
        this.connection = service;
    }

    @Override
    public void onResult(Object v) {
        onDone((Void) v);
    }

    public void onDone(Void v) {
        // The intent is resolved again. When resolveIntent returns false, the contact shown in
        // chatView is instead made visible on the service.
        if (!this.parent.activity.resolveIntent(this.parent.activity.getIntent())) {
            this.connection.setContactVisible(this.parent.activity.chatView.getContactAddress(), true);
        }
    }
}

/*
 * First step of opening a new chat once the IM API is ready. It resolves the launch intent, puts
 * the chat's account online and chains NewChatCheckCallback.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.a.im.InstantMessagingService;

class NewChatLoadCallback implements RemoteResultCallback {
    final NewChatActivity activity;

    NewChatLoadCallback(NewChatActivity newChatActivity) {
        this.activity = newChatActivity;
    }

    @Override
    public void onResult(Object o) {
        onLoaded((InstantMessagingApi) o);
    }

    public void onLoaded(InstantMessagingApi im) {
        // Intent resolution comes before the IM service is looked up by chatView's account id.
        this.activity.resolveIntent(this.activity.getIntent());
        InstantMessagingService connection = this.activity.app.getRequestDispatcher().getImService(this.activity.chatView.getAccountId());
        connection.setOnline(true, new NewChatCheckCallback(this, connection));
    }
}

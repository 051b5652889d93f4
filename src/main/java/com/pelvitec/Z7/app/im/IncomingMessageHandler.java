/*
 * Callback that reacts only to incoming-message events and ignores every other event id. For each
 * such event it calls the remote service's setStatusMessage with this chat's account id and
 * contact address.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class IncomingMessageHandler extends AppCallback {
	
	final ChatView chatView; 

	public IncomingMessageHandler(ChatView chatView, Handler h) {
		super(h);
		this.chatView = chatView;
	}

    @Override
    public void onBundleCallback(Bundle bundle) {
        if (CallbackType.fromId(bundle.getInt("event-id")) == CallbackType.IM_CALLBACK_INCOMING_MESSAGE) {
                try {
					chatView.remoteService.setStatusMessage(chatView.accountId, chatView.contactAddress);
				} catch (RemoteException e) {
                    // A RemoteException from the service call is logged at SEVERE and swallowed,
                    // so it never leaves this callback.
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, "ChatView", "", e);
                    }
 				}
        }
    }
}

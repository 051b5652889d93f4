/*
 * Turns event bundles sent to the chat screen into scheduled work on its ChatView. The integer
 * under "event-id" is looked up in two separate callback enums, and each match goes through its
 * own switch, so one id can act in both. Incoming messages schedule an update 100 ms ahead, and
 * send errors show a toast. Contact or roster changes refresh the view only for this chat's
 * account. Contacts joining or leaving trigger a requery, and connection-state changes update
 * ChatView's connected flag.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ChatEventHandler extends AppCallback {
	
	final ChatView chatView;

	public ChatEventHandler(ChatView chatView, Handler h) {
		super(h);
		this.chatView = chatView;
	}

    @Override
    public void onBundleCallback(Bundle bundle) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ChatView", "ChatView listener. " + bundle);
        }

        // Either lookup yields null when the id belongs only to the other enum, which is why each
        // block below is guarded separately.
        CallbackType cbType = CallbackType.fromId(bundle.getInt("event-id"));
        CallbackType2 cbType2 = CallbackType2.fromId(bundle.getInt("event-id"));
        
        if (cbType != null) {
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ChatView", "handling " + cbType);

            switch (cbType) {
                case IM_CALLBACK_INCOMING_MESSAGE:
                	chatView.scheduleUpdate(100L, chatView.updateTask);
                    break;

                case IM_CALLBACK_SEND_MESSAGE_ERROR:
                    // Display a toast. Nothing more.
                    Toast.makeText(chatView.context, R.string.im_chat_sending_failed_message, Toast.LENGTH_LONG).show();
                    break;

                case IM_CALLBACK_CONTACT_CHANGED:
                case IM_CALLBACK_ROSTER_UPDATED:

                    // Only events for this chat's account schedule the immediate update.
                    // Bundle.getInt reads a missing key as 0.
                    int bundleAccountId = bundle.getInt("account-id");
                    if (chatView.accountId == bundleAccountId) {
                        if(Z7Logger.isLoggable(Level.FINEST))
                            Z7Logger.log(Level.FINEST, "ChatView",  "Callback roster updated");
                        chatView.scheduleUpdate(0L, chatView.updateTask);
                    }
                    break;
                case IM_CALLBACK_CONTACT_LEFT:
                case IM_CALLBACK_CONTACT_JOINED:
                	chatView.scheduleRequery(0L);
                	break;
                default:
                    // No-op. 
            }
        }
        
        if (cbType2 != null) {
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ChatView", "handling " + cbType2);
            
            switch (cbType2) {
            case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                // The key is checked first because getBoolean would read a missing key as false.
                // The update is scheduled only when the state actually flips, so repeated
                // identical notices cause no redraw.
                if (bundle.containsKey("is_connected")) {
                    boolean bundleIsConn = bundle.getBoolean("is_connected"); 
                    if (bundleIsConn != chatView.connected) {
                    	chatView.connected = bundleIsConn;
                    	chatView.scheduleUpdate(0L, chatView.updateTask);
                    }
                }
                break;
            default:
                // No-op. 
            }
        }
    }
}

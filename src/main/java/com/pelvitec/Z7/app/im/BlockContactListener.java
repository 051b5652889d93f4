/*
 * Dialog button handler that sends a block roster action for one contact over the given IM
 * service.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.a.im.InstantMessagingService;

class BlockContactListener implements DialogInterface.OnClickListener {
    final AllChatsActivity activity;
    final InstantMessagingService connection;
    final String contact;

    BlockContactListener(AllChatsActivity allChatsActivity, InstantMessagingService service, String str) {
        super();
        this.activity = allChatsActivity;
        this.connection = service;
        this.contact = str;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The pressed button is not checked, so any button wired to this listener blocks the
        // contact; the message carries no extra payload.
        this.connection.sendMessage(this.contact, RosterAction.IM_ROSTER_BLOCK, null);
    }
}

package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.logging.RosterAction;

/**
 * Listener that is attached to the dialog in response to a request to block
 * one of our contacts.
 */
class BlockContactListener2 implements DialogInterface.OnClickListener {
	
	final ContactListActivity activity; 
	
	final String contactName; 
	
	final InstantMessagingService imService; 

	BlockContactListener2(ContactListActivity activity, InstantMessagingService imService, String contactName) {
		this.activity = activity;
		this.imService = imService;
		this.contactName = contactName;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fire-and-forget: there is no result callback, so a failure is not reported here.
        imService.sendMessage(contactName, RosterAction.IM_ROSTER_BLOCK, null);
    }
}

/*
 * Dialog button handler that removes a contact: it logs the name at FINE level and sends the
 * remove-contact roster action for that name to the messaging service.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class RemoveContactListener implements DialogInterface.OnClickListener {
	
	final ContactListActivity activity; 
	
	final String contactName; 
	
	final InstantMessagingService imService;

	RemoveContactListener(ContactListActivity activity, String contactName, InstantMessagingService imService) {
		this.activity = activity;
		this.contactName = contactName;
		this.imService = imService;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	if (Z7Logger.isLoggable(Level.FINE))
    		Z7Logger.log(Level.FINE, "ContactListActivity", "Deleting contact " + contactName);

        // No result callback is passed, so nothing in this class learns whether the removal
        // succeeded.
        imService.sendMessage(contactName, RosterAction.IM_ROSTER_REMOVE_CONTACT, null);
    }
}

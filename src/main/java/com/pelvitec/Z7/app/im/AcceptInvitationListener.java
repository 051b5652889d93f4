/*
 * Handles the accept button of a contact-invitation dialog. On click it logs the contact name at
 * FINE level, then asks the messaging service to approve that contact's subscription. The result
 * callback given at construction travels with the request.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.service2.ResultCallback;
import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class AcceptInvitationListener implements DialogInterface.OnClickListener {
	
	final ContactListActivity activity; 
	
	final String contactName; 
	
	final InstantMessagingService imService;
	
	final ResultCallback callback;

	AcceptInvitationListener(ContactListActivity activity, String contactName,
			InstantMessagingService imService, ResultCallback callback) {
		
		this.activity = activity;
		this.contactName = contactName;
		this.imService = imService;
		this.callback = callback;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ContactListActivity", "Accepting friend invitation from '" + contactName + "'");
        }
        // The stored callback is handed to the service exactly as the dialog's creator supplied
        // it, so that creator sees the approval result.
        imService.sendMessage(contactName, RosterAction.IM_ROSTER_APPROVE_SUBSCRIPTION, callback);
    }
}

/*
 * Dialog button handler that sends the unblock roster action for the stored contact name, with no
 * result callback.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class UnblockContactListener implements DialogInterface.OnClickListener {
	
	final ContactListActivity activity; 
	
	final InstantMessagingService imService;
	
	final String contactName;

	UnblockContactListener(ContactListActivity activity, InstantMessagingService imService, String contactName) {
		this.activity = activity;
		this.imService = imService;
		this.contactName = contactName;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            // The log line names the item currently selected in the activity's contacts list
            // rather than the stored contactName. The message sent below uses contactName.
            Z7Logger.log(Level.FINE, "ContactListActivity", "Unblock " + activity.listView.contactsList.getSelectedItem());
        }


        imService.sendMessage(contactName, RosterAction.IM_ROSTER_UNBLOCK, null);
    }
}

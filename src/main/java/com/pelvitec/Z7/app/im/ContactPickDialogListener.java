/*
 * Applies the presence the user picked from a list, keeping the current status message.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Applies the picked presence with the current status message
 */
class ContactPickDialogListener implements DialogInterface.OnClickListener {
	
	final ArrayList items;
	final ContactListView view;
	
	ContactPickDialogListener(final ContactListView view, final ArrayList items) {
		this.view = view;
		this.items = items;
	}
	
	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		// which is the clicked index; it must lie within items, and the entry there must be a
		// PresenceEntry.
		final PresenceEntry e = (PresenceEntry) items.get(which);
		String msg = "";
		
		// If we have a message
		if (view.getPresence().getStatusMessage() != null)
			msg = view.getPresence().getStatusMessage();
		
		// A null status message is sent as an empty string.
		view.updatePresence(e.getPresenceId(), msg);
	}
}

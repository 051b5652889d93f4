/*
 * Resolves a clicked child row of the contact list to its cursor. Rows whose column 4 is 3 store
 * the column 2 address on the list view and open dialog 27; any other row starts a chat from the
 * cursor.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Handles clicks on the children of the contact list
 */
class ChildClickListener implements ExpandableListView.OnChildClickListener {
	
	final ContactListView listView;
	
	ChildClickListener(final ContactListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		final ExpandableListAdapter adapter = parent.getExpandableListAdapter();
		
		Cursor cursor = (Cursor) adapter.getChild(groupPosition, childPosition);
		// A missing child cursor is logged with a fresh exception to record the stack, and
		// returning false leaves the click unhandled.
		if (cursor == null) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.logThrown(Level.WARNING,
						"ContactListView",
						"[ContactListView.OnChildClickListener.onChildClick] cursor null! groupPos="
						+ groupPosition
						+ ", childPos="
						+ childPosition,
						new RuntimeException());
			}
			return false;
		}
		
		// Entries of type 3 open dialog 27 instead of the contact
		if (cursor.getInt(4) == 3) {
			final String address = cursor.getString(2);
			// A null address leaves the previously stored subscriptionAddress unchanged.
			if (address != null)
				listView.subscriptionAddress = address;
			listView.activity.showDialog(27);
		} else {
			listView.startChatFromCursor(cursor);
		}
		// Returning true marks the click as consumed.
		return true;
	}
}

/*
 * Runnable that passes a captured cursor to ContactListActivity.updateFromCursor when run, so the
 * update can be posted and applied later.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ContactCursorUpdater implements Runnable {
	
	final Cursor cursor;
	final ContactListActivity activity;

	ContactCursorUpdater(ContactListActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		activity.updateFromCursor(cursor);
	}
}

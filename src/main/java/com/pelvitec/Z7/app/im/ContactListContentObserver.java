/*
 * Content observer that refreshes the contact list when the observed data changes. It requeries
 * the activity's shared cursor. If the cursor has at least one row, it schedules a cursor update
 * on the activity. An empty cursor is logged at SEVERE, and no update is scheduled.
 */
package com.pelvitec.Z7.app.im;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ContactListContentObserver extends ContentObserver {
	
	final ContactListActivity activity; 
	
	public ContactListContentObserver(ContactListActivity activity, Handler handler) {
		super(handler);
		this.activity = activity;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ContactListActivity", "ContactListContentObserver.onChange");
        }

        int currentImMode = activity.imMode;
        activity.cursor.requery();
        if (activity.cursor.moveToFirst()) {
            activity.scheduleCursorUpdate(activity.cursor);
        }
        else {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "ContactListActivity", "ContactListContentObserver: Invalid cursor");
            }
        }
    }

}//End of ContentObserver

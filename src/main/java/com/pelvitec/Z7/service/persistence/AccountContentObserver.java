/*
 * Forwards content changes it observes to the owning calendar store via scheduleCalendarChange,
 * ignoring changes reported as selfChange.
 */
package com.pelvitec.Z7.service.persistence;

import android.database.ContentObserver;
import android.os.Handler;

class AccountContentObserver extends ContentObserver {

	final CalendarSyncDataStore owner;
	
	AccountContentObserver(final CalendarSyncDataStore owner, final Handler handler) {
		super(handler);
		this.owner = owner;
	}

	@Override
	public void onChange(final boolean selfChange) {
		if (!selfChange) {
			owner.scheduleCalendarChange();
		}
	}
}

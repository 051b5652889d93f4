/*
 * Content observer that calls the activity's reloadContact on each change notification,
 * self-caused ones included, but only while the activity's cursor is non-null and open.
 */
package com.pelvitec.Z7.app;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the viewed contact when its data changes.
 */
class ContactObserver extends ContentObserver {

    final ViewContactActivity activity;

    ContactObserver(ViewContactActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
	public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
	public void onChange(boolean selfChange) {
        if (activity.cursor != null && !activity.cursor.isClosed()) {
            activity.reloadContact();
        }
    }
}

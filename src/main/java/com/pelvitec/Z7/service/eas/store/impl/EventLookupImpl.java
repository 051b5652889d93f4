/*
 * Finds the record of a deleted calendar event for a sync account and event id through the Android
 * calendar content provider. The query target and filter depend on
 * CalendarUris.SUPPORTS_NEW_CALENDAR: the newer API searches the main events table for rows
 * flagged deleted and dirty, while the older one searches a separate deleted-events table. Static
 * CalendarSyncDataStore readers copy the first matching row into a CalendarEntry, and the injected
 * store adds its attendees.
 */
package com.pelvitec.Z7.service.eas.store.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.CalendarUris;
import com.pelvitec.Z7.provider.EventContract;
import com.pelvitec.Z7.service.eas.store.EventLookup;
import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.sync2.CalendarEntry;

import java.util.logging.Level;

public class EventLookupImpl implements EventLookup {

    /**
     * Store used only to attach attendees to the found entry, using the row's _id.
     */
    private CalendarSyncDataStore persistence;

    public EventLookupImpl(CalendarSyncDataStore persistence) {
        this.persistence = persistence;
    }

    @Override
    public CalendarEntry findDeleted(String syncUsername, String uid) {
        Uri deletedUri;
        String selection;

        deletedUri = CalendarUris.SUPPORTS_NEW_CALENDAR ? EventContract.eventsUri : EventContract.deletedEventsUri;

        // for the new calendar API, deleted events are filtered by their status flags
        String[] selectionArgs = {String.valueOf(syncUsername), String.valueOf(uid)};
        // Both forms bind the account to the first placeholder and the uid to the second, matching
        // the order of selectionArgs. eventColumn returns _sync_dirty unprefixed here because this
        // branch runs only under the new API.
        selection = CalendarUris.SUPPORTS_NEW_CALENDAR ?
                ("_sync_account=? and _sync_id=? and " +
                 "deleted=1" + " and " + eventColumn("_sync_dirty") + "=1") :
                ("_sync_account=? AND _sync_id=?");

        // Adds caller_is_syncadapter=1 to the chosen URI, so the query goes out as a sync adapter
        // call.
        deletedUri = withSyncAdapterFlag(deletedUri);

        ContentResolver resolver = Z7App.getInstance().getContentResolver();
        Cursor cursor = null;
        CalendarEntry entry = null;

        // Get the cursor object.
        try {
            // Only the first row is read; when several rows match, the log counts them all but the
            // rest are ignored.
            cursor = resolver.query(deletedUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7AppointmentDaoImpl",
                            "# of deleted events found: " + cursor.getCount());
                }

                entry = new CalendarEntry();
                // the new calendar API reads the event through the resolver
                if (CalendarUris.SUPPORTS_NEW_CALENDAR) {
                    // New API rows are read as full events, with the resolver passed along; old
                    // API rows are read only through readOrganizer.
                    CalendarSyncDataStore.readEvent(cursor, entry, resolver);
                } else {
                    CalendarSyncDataStore.readOrganizer(cursor, entry);
                }

                // getColumnIndex gives -1 when the result has no _id column, and then the entry is
                // returned without attendees.
                int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
                if (idColumnIndex != -1) {
                    persistence.loadAttendees(cursor.getInt(idColumnIndex), entry);
                }

                // The finally block still closes the cursor after either return.
                return entry;
            } else {
                return null;
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is only logged at FINEST and then falls through to the
            // return below.
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.logThrown(Level.FINEST, "Z7AppointmentDaoImpl", "Acme." + e.getMessage(), e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after that exception. It returns null if the exception came before the
        // entry was created, or the partly filled entry if a reader threw it afterwards.
        return entry;
    }

    private static Uri withSyncAdapterFlag(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "1").build();
    }

    /**
     * Returns the column name as is for the new calendar API,
     * otherwise prefixed with <code>Events.</code>.
     *
     * @param column Name of column
     * @return the name of the column that can be use to query account data
     */
    private static String eventColumn(String column) {
        return CalendarUris.SUPPORTS_NEW_CALENDAR ? column : "Events." + column;
    }

}

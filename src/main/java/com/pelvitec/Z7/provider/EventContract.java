/*
 * Publishes the calendar events and deleted-events URIs, built by appending a path to
 * CalendarUris.BASE_URI_STRING. It also keeps private arrays of sync-key and attendee column
 * names.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Event and related provider contracts.
 */
public final class EventContract implements BaseColumns {

    /** Sync key columns. */
    private static final String[] syncKeys = {
        "_sync_account",
        "_sync_id",
    };

    /** Attendee columns. */
    private static final String[] attendeeColumns = {
        "attendeeName",
        "attendeeEmail",
        "attendeeRelationship",
        "attendeeType",
        "attendeeStatus",
    };
    
    public static final Uri eventsUri = Uri.parse(CalendarUris.BASE_URI_STRING + "/events");
    /**
     * Deleted events have their own path beside events, not a subpath under it.
     */
    public static final Uri deletedEventsUri = Uri.parse(CalendarUris.BASE_URI_STRING + "/deleted_events");
}

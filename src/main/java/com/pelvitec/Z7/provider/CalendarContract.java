package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Calendar provider contract.
 */
public class CalendarContract implements BaseColumns {

    /**
     * The URI to access calendars.
     */
    public static final Uri calendarsUri = Uri.parse(CalendarUris.BASE_URI_STRING + "/calendars");

}

package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Reminders provider contracts.
 */
public final class ReminderContract implements BaseColumns {

    /** The URI to access reminders. */
    public static final Uri remindersUri =
        Uri.parse(CalendarUris.BASE_URI_STRING + "/reminders");
}

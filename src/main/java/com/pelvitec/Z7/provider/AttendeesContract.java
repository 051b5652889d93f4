/*
 * Holds the attendees content URI, built on the calendar base URI that CalendarUris picks.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AttendeesContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse(CalendarUris.BASE_URI_STRING + "/attendees");
}

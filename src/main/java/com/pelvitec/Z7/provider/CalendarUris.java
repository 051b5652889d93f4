/*
 * Picks the calendar provider authority by API level: above 7 it is "com.android.calendar",
 * otherwise "calendar". The base URI string and Uri are then derived from that authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.os.Build;

public final class CalendarUris {
	public static final boolean SUPPORTS_NEW_CALENDAR = Build.VERSION.SDK_INT > 7;

	public static final String AUTHORITY = SUPPORTS_NEW_CALENDAR ? "com.android.calendar" : "calendar";
	public static final String BASE_URI_STRING = "content://" + AUTHORITY;
	public static final Uri BASE_URI = Uri.parse(BASE_URI_STRING);
}

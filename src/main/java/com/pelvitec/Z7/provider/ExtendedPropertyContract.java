package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Event Extended Property provider contracts.
 */
public final class ExtendedPropertyContract implements BaseColumns {

    /**
     * The URI to access extended properties.
     */
    public static final Uri extendedPropertiesUri =
        Uri.parse(CalendarUris.BASE_URI_STRING + "/extendedproperties");
}

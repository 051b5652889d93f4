/*
 * Base resources URI; Z7ResourceId appends the resource base id to it as a path segment.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class ResourcesContract implements ResourcesColumns {

    private ResourcesContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/resources");
}

/*
 * Non-instantiable holder of the sync content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class SyncContract implements SyncColumns {

    private SyncContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/sync");
}

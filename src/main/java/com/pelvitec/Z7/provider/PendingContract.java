/*
 * Non-instantiable holder of the pending content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class PendingContract implements PendingColumns {

    private PendingContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/pending");
}

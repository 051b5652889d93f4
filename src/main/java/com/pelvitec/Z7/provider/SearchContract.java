/*
 * Non-instantiable holder of the search content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class SearchContract implements SearchColumns {

    private SearchContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/search");
}

/*
 * Non-instantiable holder of the folders content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class FoldersContract implements FoldersColumns {

    private FoldersContract() {
    };

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/folders");
}

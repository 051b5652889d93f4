/*
 * Non-instantiable holder of the dbprefs content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class DbPrefsContract implements DbPrefsColumns {

    private DbPrefsContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/dbprefs");
}

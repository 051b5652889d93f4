/*
 * Non-instantiable holder of two email-authority URIs: the timescape path and the emails subpath
 * beneath it.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class TimescapeContract implements TimescapeColumns {

    private TimescapeContract() {
    };

    public static final Uri TIMESCAPE_URI = Uri
            .parse("content://com.pelvitec.provider.email/timescape");

    public static final Uri TIMESCAPE_EMAILS_URI = Uri
            .parse("content://com.pelvitec.provider.email/timescape/emails");
}

/*
 * Non-instantiable holder of two email-authority URIs: the emails path and the unified subpath
 * under it.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class EmailsContract implements ProviderColumns {

    private EmailsContract() {
    };

    public static final Uri EMAILS_URI = Uri.parse("content://com.pelvitec.provider.email/emails");

    public static final Uri UNIFIED_EMAILS_URI = Uri
            .parse("content://com.pelvitec.provider.email/emails/unified");

}

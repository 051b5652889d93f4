/*
 * Non-instantiable holder of the serviceinfo content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class ServiceInfoContract implements ServiceInfoColumns {

    private ServiceInfoContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/serviceinfo");
}

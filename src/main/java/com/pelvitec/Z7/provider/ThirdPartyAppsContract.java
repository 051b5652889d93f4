/*
 * Non-instantiable holder of the third-party apps content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class ThirdPartyAppsContract implements ThirdPartyAppsColumns {

    private ThirdPartyAppsContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/thirdpartapps");
}

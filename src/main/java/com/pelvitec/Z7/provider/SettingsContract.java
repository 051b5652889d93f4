/*
 * Non-instantiable holder of the settings content URI on the email authority.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class SettingsContract implements SettingsColumns {

    private SettingsContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.email/settings");
}

package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

/**
 * Implements configuration settings.
 * Settings are retrieved from preferences, system properties and default resources.
 */
public class SecondsSetting extends IntSetting {

    /**
     * Creates a settings instance.
     * @param key The name of the settings
     * @param defaultsRes The Android resource for the default value
     */
    public SecondsSetting(final String key, final int defaultsRes) {
        super(key, defaultsRes);
    }

    /**
     * Values in resources are seconds and are returned in milliseconds. For example, 30 becomes
     * 30000. This uses int arithmetic, so values above about 2147483 seconds overflow.
     */
    public Integer getDefault(Resources r) {
        Integer value = super.getDefault(r);
        // Convert from seconds to millis.
        return (value == null || value == -1) ? value : value * 1000;
    }
}

package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;

/**
 * Implements configuration settings.
 * Settings are retrieved from preferences, system properties and default resources.
 */
public class LongSetting implements Setting {
    private final String key;
    private final int resId;
    
    public Object read(final Prefs prefs, final Object defValue) {
        return readValue(prefs, (Long) defValue);
    }

    public void write(final PrefsEditor editor, final Object value) {
        writeValue(editor, (Long) value);
    }

    /**
     * Creates a settings instance.
     * @param key The name of the settings
     * @param defaultsRes The Android resource for the default value
     */
    public LongSetting(final String key, final int defaultsRes) {
        this.key = key;
        this.resId = defaultsRes;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public Long getDefault(Resources r) {
        // Unlike the other settings, this also treats negative ids as having no default.
        if (resId <= 0) { return null; }

        try {
            // Long defaults are read only as string resources, because Resources has no long
            // accessor.
            return parse(r.getString(resId));
        } catch (Resources.NotFoundException ex) {
            return -1L;
        }
    }

    /**
     * Retrieves the configured value of this setting.
     * If no value is configured then {@code defValue} is returned.
     * @param prefs The preferences
     * @param defValue The default value to use if no value is found
     * @return The setting value
     */
    public Long readValue(final Prefs prefs, final Long defValue) {
        if (key == null) { return null; }
        else if(!prefs.contains(key)) { return defValue; }
        try {
            // The fallback 0 is never used, because contains was checked above.
            return prefs.getLong(key, 0);
        } catch (ClassCastException ex) {
            // The value may be stored as a string; parse it instead.
            try {
                return parse(prefs.getString(key, null));
            } catch (ClassCastException e) {
                return defValue;
            }
        }
    }

    public Long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            // Unparseable text maps to -1L, the same value used for a missing resource.
            return -1L;
        }
    }

    /**
     * Stores the configured value of this setting.
     * @param editor The editor for the change
     * @param value The value to store
     */
    public void writeValue(final PrefsEditor editor, final Long value) {
        if (key != null) {
            editor.putLong(key, value);
        }
    }
}

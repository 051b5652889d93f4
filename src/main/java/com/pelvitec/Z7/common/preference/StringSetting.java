package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;

/**
 * Implements configuration settings.
 * Settings are retrieved from preferences, system properties and default resources.
 */
public class StringSetting implements Setting {
    private final String key;
    private final int resId;
    
    public Object read(final Prefs prefs, final Object defValue) {
        return readValue(prefs, (String) defValue);
    }

    public void write(final PrefsEditor editor, final Object value) {
        writeValue(editor, (String) value);
    }

    /**
     * Creates a settings instance.
     * @param key The name of the settings
     * @param defaultsRes The Android resource for the default value
     */
    public StringSetting(final String key, final int defaultsRes) {
        this.key = key;
        this.resId = defaultsRes;
    }

    public String getKey() {
        return this.key;
    }

    public String getDefault(Resources r) {
        // getString throws NotFoundException if resId is nonzero but no such resource exists.
        // There is no fallback value here.
        return resId == 0 ? null : r.getString(resId);
    }
    
    /**
     * Retrieves the configured value of this setting.
     * If no value is configured then {@code defValue} is returned.
     * @param prefs The preferences
     * @param defValue The default value to use if no value is found
     * @return The setting value
     */
    public String readValue(final Prefs prefs, final String defValue) {
        // Unlike the other settings, there is no contains check, so the stored value is returned
        // directly when present.
        return key == null ? null : prefs.getString(key, defValue);
    }

    @Override
    public String parse(final String s) {
        // Strings are used unchanged; a null property value stays null, and the resolver then
        // skips it.
        return s;
    }

    /**
     * Stores the configured value of this setting.
     * @param editor The editor for the change
     * @param value The value to store
     */
    public void writeValue(final PrefsEditor editor, final String value) {
        if (key != null) {
            editor.putString(key, value);
        }
    }
}

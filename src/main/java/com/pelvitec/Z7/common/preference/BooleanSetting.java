package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;

/**
 * Implements configuration settings.
 * Settings are retrieved from preferences, system properties and default resources.
 */
public class BooleanSetting implements Setting {
    private String key;
    private int resId;

    public Object read(final Prefs prefs, final Object defValue) {
        return readValue(prefs, (Boolean) defValue);
    }

    public void write(final PrefsEditor editor, final Object value) {
        writeValue(editor, (Boolean) value);
    }

    /**
     * Creates a settings instance.
     * @param key The name of the settings
     * @param defaultsRes The Android resource for the default value
     */
    public BooleanSetting(final String key, final int defaultsRes) {
        this.key = key;
        this.resId = defaultsRes;
    }

    public String getKey() {
        return this.key;
    }

    public Boolean getDefault(Resources r) {
        // A resource id of 0 means no default, and the resolver then falls back to the caller's
        // default.
        if (resId == 0) { return null; }

        try {
            // An integer resource counts as true only if it is positive, so 0 and negative values
            // are false.
            return r.getInteger(resId) > 0;
        } catch (Resources.NotFoundException e) {
            try {
                // If no integer resource exists, the string resource is parsed instead. If neither
                // exists, the result is false.
                return parse(r.getString(resId));
            } catch (Resources.NotFoundException ex) {
                return false;
            }
        }
    }

    /**
     * Retrieves the configured value of this setting.
     * If no value is configured then {@code defValue} is returned.
     * @param prefs The preferences
     * @param defValue The default value to use if no value is found
     * @return The setting value
     */
    public Boolean readValue(final Prefs prefs, final Boolean defValue) {
        // A null key means the setting is not stored. This returns null, not defValue.
        if (key == null) { return null; }
        else if(!prefs.contains(key)) { return defValue; }
        // The fallback false is never used, because contains was checked above.
        return prefs.getBoolean(key, false);
    }

    public Boolean parse(String s) {
        boolean b;
        if ("true".equals(s)) {
            b = true;
        } else if ("false".equals(s)) {
            b = false;
        } else {
            try {
                // Numeric strings are true only when positive, so "2" is true and "-1" is false.
                // Text other than "true" or "false" gives false, including "True".
                b = Integer.parseInt(s) > 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return b;
    }

    /**
     * Stores the configured value of this setting.
     * @param editor The editor for the change
     * @param value The value to store
     */
    public void writeValue(final PrefsEditor editor, final Boolean value) {
        if (getKey() != null) {
            editor.putBoolean(key, value);
        }
    }
}

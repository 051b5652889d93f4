package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;

/**
 * Implements configuration settings.
 * Settings are retrieved from preferences, system properties and default resources.
 */
public class IntSetting implements Setting {
    private final String key;
    private final int resId;
    
    public Object read(final Prefs prefs, final Object defValue) {
        return readValue(prefs, (Integer) defValue);
    }

    public void write(final PrefsEditor editor, final Object value) {
        writeValue(editor, (Integer) value);
    }

    /**
     * Creates a settings instance.
     * @param key The name of the settings
     * @param defaultsRes The Android resource for the default value
     */
    public IntSetting(final String key, final int defaultsRes) {
        this.key = key;
        this.resId = defaultsRes;
    }

    public String getKey() {
        return this.key;
    }

    public Integer getDefault(Resources r) {
        if (resId == 0) { return null; }

        try {
            // An integer resource is tried first; if it is missing, the string resource is parsed.
            return r.getInteger(resId);
        } catch (Resources.NotFoundException e) {
            try {
                return parse(r.getString(resId));
            } catch (Resources.NotFoundException ex) {
                // -1 marks a default resource that does not exist. SecondsSetting leaves this
                // value unscaled.
                return -1;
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
    public Integer readValue(final Prefs prefs, final Integer defValue) {
        if (key == null) { return null; }
        else if(!prefs.contains(key)) { return defValue; }
        try {
            // The fallback 0 is never used, because contains was checked above.
            return prefs.getInt(key, 0);
        } catch (ClassCastException ex) {
            // The value may be stored as a string; parse it instead.
            try {
                // A stored string that is not a number gives -1 through parse.
                return parse(prefs.getString(key, null));
            } catch (ClassCastException e) {
                return defValue;
            }
        }
    }

    public Integer parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Unparseable text, including null, maps to -1, so -1 cannot be told apart from a real
            // setting of -1.
            return -1;
        }
    }

    /**
     * Stores the configured value of this setting.
     * @param editor The editor for the change
     * @param value The value to store
     */
    public void writeValue(final PrefsEditor editor, final Integer value) {
        if (key != null) {
            editor.putInt(key, value);
        }
    }
}

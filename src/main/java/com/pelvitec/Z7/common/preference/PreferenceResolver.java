package com.pelvitec.Z7.common.preference;

import android.content.res.Resources;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;

import java.util.Properties;

public class PreferenceResolver implements SettingResolver {
    private final Prefs preferences;
    private final Properties properties;
    private final Resources resources;

    /**
     * Creates a resolver using the supplied resources.
     * @param properties The system properties which may be null
     * @param preferences The Android preferences
     * @param resources The Android defaults
     */
    public PreferenceResolver(final Prefs preferences, final Properties properties, final Resources resources) {
        this.preferences = preferences;
        this.properties = properties;
        this.resources = resources;
    }

    /* (non-Javadoc)
     * @see com.pelvitec.Z7.common.preference.SettingResolver#resolve(com.pelvitec.Z7.common.preference.Setting, java.lang.Object)
     */
    public Object resolve(final Setting setting, final Object defValue) {
        final String key = setting.getKey();
        Object value;

        // Stored preferences take precedence over system properties and
        // resources.
        if (preferences.contains(key)) {
            value = setting.read(preferences, defValue);
            if (value != null) {
                return value;
            }
        }

        // Properties are optional. A value found there is parsed from text, and a null parse
        // result falls through to the resources. A setting without a key (resource only, like
        // StringSetting(null, ...)) is not looked up there, as Properties refuses a null key.
        if (properties != null && key != null && properties.containsKey(key)) {
            value = setting.parse(properties.getProperty(key, null));
            if (value != null) {
                return value;
            }
        }

        // Resource defaults come last. When there is none, the caller's defValue is used.
        value = setting.getDefault(resources);
        if (value == null) {
            value = defValue;
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.pelvitec.Z7.common.preference.SettingResolver#store(com.pelvitec.Z7.common.preference.Setting, java.lang.Object)
     */
    public boolean store(final Setting setting, final Object value) {
        // The current value is resolved without a caller default, so unchanged values from any
        // source, including resources, are not written again.
        Object mine = resolve(setting, (Object) null);
        if (mine == null) {
            // When the resolved value and the new value are both null, nothing is stored.
            if (value == null) {
                return false;
            }
        } else if (mine.equals(value)) {
            return false;
        }

        final PrefsEditor ed = preferences.edit();
        // The value must match the setting's type, because write casts it.
        setting.write(ed, value);
        ed.commit();

        return true;
    }
}

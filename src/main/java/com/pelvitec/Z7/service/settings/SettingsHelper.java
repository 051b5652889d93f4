package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingValue;
import com.pelvitec.settings.SettingsHandler2;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Converts between settings and their preference keys and values.
 */
public class SettingsHelper {
	/**
	 * Maps a preference key to its setting. Lookups by setting scan this map and compare only
	 * content and property, not context.
	 */
	private static HashMap SETTING_KEYS = new HashMap();

	static {
		SETTING_KEYS.put("list_log_level", new Setting((short) 0, 0, 14));
		SETTING_KEYS.put("checkbox_allow_log_download", new Setting((short) 0, 0, 8));
		SETTING_KEYS.put("checkbox_quiet_time_roaming", new Setting((short) 0, 0, 2));
		SETTING_KEYS.put("checkbox_quiet_time_low_power", new Setting((short) 0, 0, 18));
		SETTING_KEYS.put("checkbox_quiet_time_weekends", new Setting((short) 0, 0, 23));
		SETTING_KEYS.put("checkbox_quiet_time_nights", new Setting((short) 0, 0, 24));
		SETTING_KEYS.put("long_quiet_time_weekdays_push_start", new Setting((short) 0, 0, 3));
		SETTING_KEYS.put("long_quiet_time_weekdays_push_stop", new Setting((short) 0, 0, 4));
		SETTING_KEYS.put("long_quiet_time_weekend_push_start", new Setting((short) 0, 0, 5));
		SETTING_KEYS.put("long_quiet_time_weekend_push_stop", new Setting((short) 0, 0, 6));
		SETTING_KEYS.put("weekend_days", new Setting((short) 0, 0, 7));

		// Content 256 entries use their own property numbers, which overlap those of content 0.
		SETTING_KEYS.put("pref_truc_time", new Setting((short) 256, 0, 1));
		SETTING_KEYS.put("pref_trunc_size", new Setting((short) 256, 0, 2));
		SETTING_KEYS.put("checkbox_use_sig_new_emails", new Setting((short) 256, 0, 7));
		SETTING_KEYS.put("edittext_preference_user_sig", new Setting((short) 256, 0, 6));
		SETTING_KEYS.put("hidden_pref_max_attachment_size", new Setting((short) 256, 0, 19));
		SETTING_KEYS.put("edittext_preference_sender_name", new Setting((short) 256, 0, 24));
	}

	/**
	 * Finds the preference key of a setting.
	 *
	 * @param setting
	 * @return the key, or null if the setting has none
	 */
	public static String getKeyForSetting(Setting setting) {
		// Linear scan; with duplicate content and property pairs, the key returned depends on
		// iteration order.
		Iterator iter = SETTING_KEYS.entrySet().iterator();
		String ret = null;
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			Setting entrySetting = (Setting) entry.getValue();
			if ((setting.getProperty() == entrySetting.getProperty())
					&& (setting.getContent() == entrySetting.getContent())) {
				ret = (String) entry.getKey();
				break;
			}
		}
		return ret;
	}

	/**
	 * Finds the setting of a preference key.
	 *
	 * @param key
	 * @return the setting, or null if the key is unknown
	 */
	public static Setting getSettingByKey(String key) {
		return (Setting) SETTING_KEYS.get(key);
	}

	/**
	 * Converts a setting value to the value kept in the preferences.
	 *
	 * @param setting
	 * @param value
	 * @return the preference value
	 */
	public static Object convertValue(Setting setting, Object value) {
		// The result type must match what savePreference and createValue expect for the same key,
		// or round trips change the type.
		switch (setting.getContent()) {
			case 0:
				switch (setting.getProperty()) {
					case 14:
						// The log level is stored as a string, and createValue parses it back as a
						// Short.
						return value.toString();
						
					case 0:
					case 1:
					case 8:
					case 9:
					case 16:
					case 18:
					case 19:
					case 21:
					case 22:
						return value;
						
					// kept inverted in the preferences
					case 2:
					case 23:
					case 24: {
						return !((Boolean)value);
					}
					
					// minutes since midnight
					case 3:
					case 4:
					case 5:
					case 6: {
						// Keeps only the time of day. For example, 90,000,000 ms is 1500 minutes,
						// stored as 1500 % 1440 = 60.
						Date date = (Date) value;
						long millis = date.getTime();
						millis /= 60000L;
						millis %= 1440L;
						// A negative time such as -60,000 ms gives -1, and adding 1440 turns it
						// into 1439.
						if (millis < 0) {
							millis += 1440L;
						}
						return Long.valueOf(millis);
					}
					// Working days can arrive as Integer; the value is narrowed to Short so
					// savePreference takes the weekday path.
					case 7: {
						if (value instanceof Integer) {
							return Short.valueOf(((Integer)value).shortValue());
						}
						
						return (Short) value;
					}

					default:
                        return value.toString();
				}
			case 256:
				switch (setting.getProperty()) {
					// Only property 7 keeps its original type. Other content 256 properties fall
					// through to the string case.
					case 7:
						return value;
				}
				// This default also covers content 256 properties other than 7 and any unknown
				// content.
				default:
                    return value.toString();
		}
	}

	/**
	 * Creates the setting value for a preference value.
	 *
	 * @param key
	 * @param prefVal
	 * @return the setting value, or null if none can be created
	 */
    public static Object createValue(String key, String prefVal) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ANSettingsHelper", "Creating a value object for '" + key + "' / '" + prefVal + "'");
		}
		
        // Unknown keys return null without a warning.
        Setting setting = getSettingByKey(key);
        if (setting != null) {
            switch (setting.getContent()) {
                case 0:
                    switch (setting.getProperty()) {
                        case 2:
                        case 23:
                        case 24: {
                            return !Boolean.valueOf(prefVal);
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            // The stored value is minutes, so the Date is that many minutes after
                            // the epoch. For example, 60 becomes 3,600,000 ms. Non-numeric text
                            // throws NumberFormatException.
                            long time = Long.parseLong(prefVal);
                            Date date = new Date(time * 60000L);
                            return date;
                        }
                        case 8:
                        case 18:
                        case 22:
                            return Boolean.valueOf(prefVal);
                        case 14: {
                            return Short.valueOf(prefVal);
                        }
                    }
                    // other client properties are handled like the mail ones
                case 256:
                    switch (setting.getProperty()) {
                        case 1:
                        case 2:
                            return Integer.valueOf(prefVal);
                        case 6:
                        case 24: {
                            return prefVal;
                        }
                        case 7:
                            return Boolean.valueOf(prefVal);
                    }
                    // A property that matches no case in either switch ends here, logs a warning
                    // and returns null.
                    break;
            }
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "ANSettingsHelper",
                    "Creating property failed for " + key + " / " + prefVal);
            }
        }
        
        return null;
    }

	/**
	 * Populates default values for Preferences from the values returned via get-all method
	 * but only for those Preferences values which are missing or differ
	 * (saved in the Preferences)
	 * @param handler
	 * @param sharedPreferences
	 */
	public static void populateDefaults(SettingsHandler2 handler, Prefs sharedPreferences) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ANSettingsHelper", "Populating default values from handler:"
					+ handler + " to preferences:" + sharedPreferences);
		}

		// Only entries that are Setting instances and have a preference key are copied.
		final Object[] results = handler.getResults();
		final PrefsEditor editor = sharedPreferences.edit();
		
		//Load all preferences from SharedPreferences in a single call and perform preference lookup using this Map object
		final Map allPreferences = sharedPreferences.getAll();
		
		//persist preferences that are missing or differ
		for (final Object result : results) {
			if (!(result instanceof Setting)) {
				continue;
			}
			Setting setting = (Setting) result;
			String key = getKeyForSetting(setting);
			if (key == null) {
				continue;
			}
			
			final Object[] argValue  = new Object[1];
			final short[]  argFlags = new short[1];
			// The result code is ignored, so a failed read still builds a value from whatever the
			// arrays hold.
			handler.getFlagged(setting, argValue, argFlags);
			final SettingValue value = new SettingValue(setting.getContent(),
					 setting.getContext(), setting.getProperty(), argValue[0],
					 argFlags[0]);
			
    		// Values are compared after conversion, so an existing equal preference is not
    		// rewritten.
    		if (!allPreferences.containsKey(key) 
    			|| !allPreferences.get(key).equals(convertValue(value, value.getValue()))) {
				savePreference(value, editor);
    		}
		}//end for
		// Everything is committed once, at the end.
		editor.commit();
	}

	/**
	 * Saves the value of the SettingValue object "setting" to the "editor"
	 * @param setting
	 * @param editor
	 */
    public static void savePreference(SettingValue setting, PrefsEditor editor) {
        // The original value is kept because the signature rule below checks it, not the converted
        // one.
        Object origValue = setting.getValue();
        Object convertedValue = SettingsHelper.convertValue(setting, origValue);

        String key = getKeyForSetting(setting);

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ANSettingsHelper", "Pref / Setting: " + key
                + " / " + setting);
        }
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ANSettingsHelper", "Original value: "
                + origValue + " ("
                + (origValue != null ? origValue.getClass().getName() : "???") + ")");
        }
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ANSettingsHelper", "SharedPref val: "
                + convertedValue + " ("
                + (convertedValue != null ? convertedValue.getClass().getName() : "???")
                + ")");
        }

        // The numbers passed to putValue tag the stored type: 5 for String, 1 for Integer and
        // Short, 2 for Long, 3 for Float, 4 for Boolean.
        if (convertedValue instanceof String) {
            editor.putValue(key, 5, (String) convertedValue,
                setting.getFlags());
        } else if (convertedValue instanceof Integer) {
            editor.putValue(
                key,
                1,
                String.valueOf(((Integer) convertedValue).intValue()),
                setting.getFlags());
        } else if (convertedValue instanceof Short) {
            //Special handling for Working Days as we need to map weekend days to seven logical preferences.
            if (setting.getContent() == 0 &&
                setting.getProperty() == 7) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "ANSettingsHelper",
                        "Updating working days to: " + convertedValue);
                }
                // Bit 0 is Sunday, bits 1 to 6 are Monday to Saturday. Days whose bit is
                // clear are written as true; days whose bit is set are written as false.
                short days = ((Short) convertedValue).shortValue();

                //Populate the logical preferences for each day
                if ((days & 2) == 0) { //Monday
                    editor.putValue("checkbox_weekend_mon", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_mon", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
                if ((days & 4) == 0) { //Tuesday
                    editor.putValue("checkbox_weekend_tue", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_tue", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
                if ((days & 8) == 0) { //Wednesday
                    editor.putValue("checkbox_weekend_wed", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_wed", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
                if ((days & 0x10) == 0) { //Thursday
                    editor.putValue("checkbox_weekend_thu", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_thu", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
                if ((days & 0x20) == 0) { //Friday
                    editor.putValue("checkbox_weekend_fri", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_fri", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
                if ((days & 0x40) == 0) { //Saturday
                    editor.putValue("checkbox_weekend_sat", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_sat", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
                if ((days & 1) == 0) { //Sunday
                    editor.putValue("checkbox_weekend_sun", 4,
                        Boolean.TRUE.toString(), setting.getFlags());
                } else {
                    editor.putValue("checkbox_weekend_sun", 4,
                        Boolean.FALSE.toString(), setting.getFlags());
                }
            } else {
                // Other Short values are stored with the integer tag.
                editor.putValue(
                    key,
                    1,
                    String.valueOf(((Short) convertedValue).shortValue()),
                    setting.getFlags());
            }
        } else if (convertedValue instanceof Long) {
            editor.putValue(
                key,
                2,
                String.valueOf(((Long) convertedValue).longValue()),
                setting.getFlags());
        } else if (convertedValue instanceof Float) {
            editor.putValue(
                key,
                3,
                String.valueOf(((Float) convertedValue).floatValue()),
                setting.getFlags());
        } else if (convertedValue instanceof Boolean) {
            editor.putValue(
                key,
                4,
                String.valueOf(((Boolean) convertedValue).booleanValue()),
                setting.getFlags());
        }

        //Special handling of "Use signature when replying or forwarding" setting, because it is only meaningful
        //when "Automatically include my signature" is checked.  So if that's unchecked then clear the other.
        if (setting.getContent() == 256 &&
            setting.getProperty() == 7) {
            // A null or non-Boolean original value throws here.
            if (!(Boolean) origValue) {
                editor.putBoolean(
                    "checkbox_use_sig_rep_or_fwd",
                    false);
            }
        }
    }
}

package com.pelvitec.Z7.common.preference;

/**
 * Retrieves settings from different sources.
 * Each source is scanned in turn and the first value found is returned.
 */
public interface SettingResolver {

    /**
     * Resolves a setting from the configuration.
     * Resolution order is Preferences, System properties, Resources.
     * @param setting The setting to resolve
     * @param defValue Default value if not found
     * @return The resolved value of the setting, or {@code defValue}.
     */
    <T> T resolve(final Setting setting, final T defValue);

    /**
     * Stores the specified setting to the designated configuration.
     * If the value is the same as the current value, then no action is taken and the method returns false.
     * Otherwise the value is stored to persistent configuration and the method returns true.
     * @param setting The setting to store
     * @param value The value to store
     * @return True if the setting was updated
     */
    boolean store(final Setting setting, final Object value);
}

package com.pelvitec.settings;

import com.pelvitec.collection.ResultCode;
import java.util.List;

/**
 * Common functionality for Settings handlers. Provides a range
 * of access functions for StandardProperties.
 */
public interface SettingsAccessor {

    /**
     * Determines whether or not a given key is handled by this SettingsAccessor.
     *
     * @param key    The key to examine.
     * @return A code describing how the key is handled.
     */
    byte kindOf(short key);

    /**
     * Sets limits for a range of keys.
     *
     * @param min    The first key of the range.
     * @param max    The last key of the range.
     * @return The result code of the operation.
     */
    ResultCode setRange(short min, short max);

    /**
     * Sets all provided settings.
     *
     * @param values  A list of values to be set.
     * @return The resulting code of the operation.
     */
    ResultCode setAll(List values);

    /**
     * Loads all provided settings.
     *
     * @param values  A list of the values to be loaded.
     * @return The resulting code of the operation.
     */
    ResultCode loadAll(List values);

    /**
     * Clears the settings for a range of keys.
     *
     * @param min    The first key of the range.
     * @param max    The last key of the range.
     * @return The result code of the operation.
     */
    ResultCode clearRange(short min, short max);
}

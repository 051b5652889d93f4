package com.pelvitec.settings;

import com.pelvitec.collection.ResultCode;

/**
 * Session handler implementing functionality for handling a list of settings as
 * a session.
 */
public interface SettingsHandler2 {
    /**
     * Updates the limit for a given setting.
     * 
     * @param id
     *            The setting to update with the new limits.
     * @param oldLimit
     *            The old limit for the setting.
     * @param newLimit
     *            The new limit for the setting.
     * @return The result code of the operation.
     */
    ResultCode set(Setting id, Object oldLimit, Object newLimit);

    /**
     * Sets the new value for a given setting.
     * 
     * @param id
     *            The setting to update with the new value.
     * @param value
     *            The new value of the setting.
     * @param flags
     *            Flags describing the setting state.
     * @return The result code of the operation.
     */
    ResultCode setFlagged(Setting id, Object value, short flags);

    /**
     * Acquires the old value for a given setting.
     * 
     * @param key
     *            The setting to acquire the old value and staged value for.
     * @param currentValue
     *            An array that will hold the current value for the setting.
     * @param oldValue
     *            An array that will hold the old value for the setting.
     * @return The result code of the operation.
     */

    ResultCode get(Setting key, Object[] currentValue, Object[] oldValue);

    /**
     * Acquires the old value for a given setting including its flags.
     * 
     * @param key
     *            The setting to acquire the old value and staged value for.
     * @param currentValue
     *            An array that will hold the current value for the setting.
     * @param flags
     *            An array that will hold flags describing the setting state.
     * @return The result code of the operation.
     */

    ResultCode getFlagged(Setting key, Object[] currentValue, short[] flags);

    /**
     * Retrieves the Setting results of all set and get operations made during
     * this session.
     * 
     * @return All the settings affected by the session on successful,
     *         intermediate or failing operations.
     */
    Object[] getResults();

    /**
     * Indicates to the handler that the session is ending and to "do its
     * thing."
     * 
     * @return The result code of the operation.
     */

    ResultCode commit();
}

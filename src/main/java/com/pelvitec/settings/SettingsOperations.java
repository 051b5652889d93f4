package com.pelvitec.settings;

import com.pelvitec.collection.ResultCode;

/** Supported operations by handlers used during a settings session. */
public interface SettingsOperations {
    /**
     * Adds the setting for context and propertyId to an
     * AccountServiceMessage. The confidential flag is set to true or false
     * based on the parameter.
     * 
     * @param context
     *            the service category associated with the setting.
     * @param propertyId
     *            the property to set.
     * @param value
     *            the value of the property to set.
     * @param confidential
     *            true if the value is to be confidential, false otherwise.
     * @return the result of the operation.
     */
    ResultCode stage(int context, int propertyId, Object value,
            boolean confidential);

    /**
     * Indicates to the handler to commit any changes made during the session.
     * 
     * @return The results of the operation.
     */
    ResultCode commit();

    /**
     * Alternative accessor for property information. Will attempt to retrieve a
     * value from the underlying manager if available; otherwise, requests the
     * current state of the property from the appropriate handler(s).
     * 
     * @param context
     *            the service category associated with the setting.
     * @param propertyId
     *            the property to get.
     * @param confidential
     *            true if the value is to be confidential, false otherwise.
     * @return The current value of the setting.
     */
    Object getValue(int context, int propertyId, boolean confidential);

    /**
     * Manually sets the value of a property.
     * 
     * @param context
     *            the service category associated with the setting.
     * @param propertyId
     *            the property to set.
     * @param value
     *            the value of the property to set.
     * @param confidential
     *            true if the value is to be confidential, false otherwise.
     * @return the result of the operation.
     */
    ResultCode write(int context, int propertyId, Object value,
            boolean confidential);

    void addHandler(SettingsHandler2 handler);
}

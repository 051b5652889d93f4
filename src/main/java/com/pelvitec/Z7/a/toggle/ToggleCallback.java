package com.pelvitec.Z7.a.toggle;

/**
 * The ToggleCallback interface defines clients for mail service UI toggles.
 * 
 */
public interface ToggleCallback {
    /**
     * Sets the enabled state of the account for which this callback is defined.
     * 
     * @param enabled
     *            True if the account should be enabled, false otherwise
     */
    void setEnabled(boolean enabled);

    /**
     * Refreshes the account.
     */
    void refresh();
}

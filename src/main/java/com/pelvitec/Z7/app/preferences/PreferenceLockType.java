package com.pelvitec.Z7.app.preferences;

/**
 * Represents two differents locking types for
 * preferences.
 * */
public enum PreferenceLockType {

    /**
     * FORCED and DEPENDENCY are the two locking types for a preference.
     */
    FORCED, DEPENDENCY
}

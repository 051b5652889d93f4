/*
 * Implements KeyStore on one Prefs instance, a string preference per path, committing each change
 * immediately.
 */
package com.pelvitec.Z7.service.eas.keys;

import com.pelvitec.Z7.logging.Prefs;

public class PreferenceKeyStore implements KeyStore {

    private Prefs prefs;
    
    /**
     * Name of the preference holding the default key, also read by getKey for a null or "0" path.
     */
    private String defaultKey = "0";
    
    public PreferenceKeyStore(Prefs prefs) {
        this.prefs = prefs;
    }
    
    @Override
    public void reset() {
        // Removes every preference in this Prefs, the default key included.
        prefs.edit().clear().commit();
    }

    
    @Override
    public void putKey(String path, String key) {
        prefs.edit().putString(path, key).commit();
    }

    @Override
    public String getKey(String path) {
        // An unset path or default reads as "0".
        if (path != null && !"0".equals(path)) {
            return prefs.getString(path, "0");
        } else {
            return prefs.getString(defaultKey, "0");
        }
    }
    

    @Override
    public String getDefaultKey() {
        return prefs.getString(defaultKey, "0");
    }

    @Override
    public void setDefaultKey(String key) {
        prefs.edit().putString(defaultKey, key).commit();
    }

}

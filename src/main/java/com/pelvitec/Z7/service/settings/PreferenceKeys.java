package com.pelvitec.Z7.service.settings;

/**
 * Describes a preference entry.
 * 
 * PreferenceKeys
 */
public interface PreferenceKeys {

    /**
     * Get the prefrerence key.
     * 
     * @return  A string value for the pref key.
     */
    public String getPrefKey();
    
    /**
     * Get the prefrerence value.
     * 
     * @return  A string value for the pref value.
     */
    public String getPrefValue();
    
    /**
     * Get the prefrerence default.
     * 
     * @return  A string value for the pref default.
     */
    public String getPrefDefault();
    
    /**
     * Get the prefrerence group.
     * 
     * @return  A string value for the pref group.
     */
    public String getPrefGroup();
    
    /**
     * Get the prefrerence label.
     * 
     * @return  A string value for the pref label.
     */
    public String getPrefLabel();
    
    
    /**
     * Check whether this prefrence is enabled.
     * 
     * @return   True if it is.
     */
    public boolean isEnabled();
}

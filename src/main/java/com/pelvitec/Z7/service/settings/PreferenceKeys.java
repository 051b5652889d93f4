package com.pelvitec.Z7.service.settings;

import java.util.Arrays;
import java.util.List;

/**
 * Describes a preference entry.
 * 
 * PreferenceKeys
 */
public interface PreferenceKeys {

    /**
     * The quiet-time weekend day checkboxes; the server keeps them together as "weekend_days".
     */
    public static final List WEEKEND_DAY_KEYS = Arrays.asList(new String[] { "checkbox_weekend_mon",
            "checkbox_weekend_tue", "checkbox_weekend_wed", "checkbox_weekend_thu", "checkbox_weekend_fri",
            "checkbox_weekend_sat", "checkbox_weekend_sun" });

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

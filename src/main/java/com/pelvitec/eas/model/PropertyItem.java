/*
 * Keeps an item's values in a HashMap keyed by string, on top of the ids held by ServerItem. Typed
 * getters cast whatever was stored, so a key must always be written with the type its getter
 * expects, or that getter throws ClassCastException. The int and boolean getters return the given
 * default when the key is absent or mapped to null.
 */
package com.pelvitec.eas.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Extension of base class that is designed to handle generic property bag pattern
 */
public class PropertyItem extends ServerItem {

    private HashMap properties = new HashMap();

    public PropertyItem() {
    }
    
    public PropertyItem(String serverId) {
        super(serverId);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
    
    public Object getProperty(String key) {
        return properties.get(key);
    }
    
    /**
     * Tells a key stored with null apart from one never set, which getProperty cannot do.
     */
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }
    
    public String getStringProperty(String key) {
        return (String) properties.get(key);
    }
    
    public Integer getIntegerProperty(String key) {
        return (Integer) getProperty(key);
    }
    
    protected int getIntProperty(String key, int defaultValue) {
        Integer propertyValue = getIntegerProperty(key);
        return propertyValue == null ? defaultValue : propertyValue.intValue(); 
    }
    
    public Long getLongProperty(String key) {
        return (Long) getProperty(key);
    }
    
    public Boolean getBooleanProperty(String key) {
        return (Boolean) getProperty(key);
    }
    
    protected boolean getBoolProperty(String key, boolean defaultValue) {
        Boolean propertyValue = getBooleanProperty(key);
        return propertyValue == null ? defaultValue : propertyValue.booleanValue(); 
    }
    
    /**
     * Returns null when the key is absent, and otherwise the stored value cast to TimeZone.
     */
    protected TimeZone getTimeZoneProperty(String key) {
        return hasProperty(key) ? (TimeZone) getProperty(key) : null;
    }
    
    /**
     * Lists the ids, then one line per key in HashMap order, which is not defined. Address arrays
     * use EmailAddress.toDebugString, and other values are cut to 100 chars, so a 250-char body
     * shows only its first 100.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append(super.toString());
        sb.append('\n');
        
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            sb.append("key: ").append(key);
            Object value = properties.get(key);
            if (value instanceof EmailAddress[]) {
                sb.append(" Address array value: ");
                sb.append(EmailAddress.toDebugString((EmailAddress[]) value));                    
            } else {
                sb.append(" value: ");
                String result = (value == null ? "null" : value.toString());
                if (result.length() > 100) {
                    result = result.substring(0, 100);
                }
                sb.append(result);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
    
}

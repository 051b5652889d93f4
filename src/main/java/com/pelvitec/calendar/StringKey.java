/*
 * Wraps one string, possibly null, as a key whose equality and hash depend only on that string,
 * which is held in its own field rather than in the property store.
 */
package com.pelvitec.calendar;

import com.pelvitec.eas.model.PropertyItem;

public class StringKey extends PropertyItem
{
    private String value;
    
    public StringKey(String v)
    {
        value = v;
    }
    
    public String getValue()
    {
        return value;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Example: a null value gives 31, and any other value gives 31 plus its String hash.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requiring an exact class match means a subclass instance never equals a StringKey.
        if (getClass() != obj.getClass())
            return false;
        StringKey other = (StringKey)obj;
        if (value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!value.equals(other.value))
            return false;
        return true;
    }
}

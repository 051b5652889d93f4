/*
 * Describes a sync folder whose name, numeric type and syncable flag live in the inherited
 * property map, and maps the type to a category. Type 9 is contacts, 8 is calendar, and every
 * other value, including the default of 1 used when no type is set, is email.
 */
package com.pelvitec.eas.model;

import com.pelvitec.e.task.SyncFolderType;
import java.util.Arrays;
import java.util.List;

public class Folder extends PropertyItem {

    /**
     * A fixed-size list built by Arrays.asList: contains works on Integer values, while add or
     * remove throw UnsupportedOperationException.
     */
    public static final List FOLDER_TYPES;
    static {
        Integer[] fldTypes = new Integer[] {2, 3, 4, 5, 6, 12, 8, 9};
        FOLDER_TYPES = Arrays.asList(fldTypes);
    }
    
    public String getDisplayName() {
        return getStringProperty("folderDisplayName");
    }
    
    public void setDisplayName(String value) {
        setProperty("folderDisplayName", value);
    }

    public int getType() {
        return getIntProperty("folderType", 1);
    }

    public void setType(int value) {
        setProperty("folderType", value);
    }
    
    /**
     * A folder counts as syncable until it is set otherwise.
     */
    public boolean isSyncable() {
        return getBoolProperty("folderIsSyncable", true);
    }
    
    public void setSyncable(boolean isSyncable) {
        setProperty("folderIsSyncable", isSyncable);
    }
    
    // type 9: contacts, type 8: calendar, any other type: email
    public String getTypeName() {
        int type = getType();
        return type == 9 ? "Contacts" : 
            type == 8 ? "Calendar" : "Email";
    }

    public SyncFolderType getFolderType() {
        int type = getType();
        return type == 9 ? SyncFolderType.Contacts :
                type == 8 ? SyncFolderType.Calendar : SyncFolderType.Email;
    }

    /**
     * Return true if the current type is any type of email.
     */
    public boolean isEmail() {
        int type = getType();
        return type != 9 && type != 8;
    }

    /**
     * Equal when both are folders with the same type and equal non-null display names, so two
     * distinct folders without a name never compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (object == null || !(object instanceof Folder))
            return false;

        Folder another = (Folder) object;
        if (this.getType() != another.getType())
            return false;

        String displayName = this.getDisplayName();

        return (displayName != null
                && displayName.equals(another.getDisplayName()));
    } 
}

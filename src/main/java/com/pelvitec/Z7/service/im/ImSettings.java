/*
 * Presents a SyncItemData field map as the settings of one IM folder. Each getter reads the value
 * stored under a ResultCodes key, the two setters overwrite the token and path entries, and the
 * has-methods test whether a key is present at all. The constructor that takes an IntArrayMap
 * passes it to the superclass.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.util.LogFormatter;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.sync2.SyncItemData;

import java.util.Date;

public class ImSettings extends SyncItemData
{
    public ImSettings()
    {
    }

    public ImSettings(IntArrayMap fieldMap)
    {
        super(fieldMap);
    }

    public String getFolderSyncKey()
    {
        return getString(ResultCodes.FOLDER_SYNC_KEY);
    }
    
    public boolean hasFolderSyncKey()
    {
        return containsKey(ResultCodes.FOLDER_SYNC_KEY);
    }

    public String getFolderAccount()
    {
        return getString(ResultCodes.FOLDER_ACCOUNT);
    }

    public String getFolderToken()
    {
        return getString(ResultCodes.FOLDER_TOKEN);
    }

    public void setFolderToken(String token)
    {
        put(ResultCodes.FOLDER_TOKEN, token);
    }

    public Date getFolderDate()
    {
        return getDate(ResultCodes.FOLDER_DATE);
    }
    
    public boolean hasFolderDate()
    {
        return containsKey(ResultCodes.FOLDER_DATE);
    }
    
    public String getFolderName()
    {
        return getString(ResultCodes.FOLDER_NAME);
    }

    public String getFolderPath()
    {
        return getString(ResultCodes.FOLDER_PATH);
    }

    public void setFolderPath(String path)
    {
        put(ResultCodes.FOLDER_PATH, path);
    }
    
    @Override
    public void appendTo(StringBuffer buffer)
    {
        // Logs the entire field map as a table, not only the folder fields exposed above.
        LogFormatter.appendTable(this, buffer);
    }
}

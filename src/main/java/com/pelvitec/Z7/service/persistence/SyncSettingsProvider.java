package com.pelvitec.Z7.service.persistence;

import java.util.Map;

/**
 * To be implemented by named objects that can return a record (DTO) of a folder sync settings
 *
 */
public interface SyncSettingsProvider {

    /**
     * 
     * @param folderId
     * @return the settings of the folderId or null if the provider doesn't manage folderId
     */
    public FolderSyncSettings getSettings(int folderId);

    /**
     * Returns a map of all folder sync states, using folder id as key and {@link FolderSyncSettings} as value
     * @return the map of all folder sync states, must never return null.
     */
    public Map getSettingsMap();
}

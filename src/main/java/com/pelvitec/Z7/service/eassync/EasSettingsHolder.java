/*
 * Holds one eagerly built settings registry, shared by all EAS accounts and returned through
 * getInstance as a SyncSettingsProvider. Its constructor sets the calendar and tasks settings to
 * FolderSyncSettings built with both flags true.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.persistence.FolderSyncSettings;
import com.pelvitec.Z7.service.persistence.FolderSyncSettingsRegistry;
import com.pelvitec.Z7.service.persistence.SyncSettingsProvider;

/**
 * Settings state holder for EAS account services' mode
 */
public class EasSettingsHolder extends FolderSyncSettingsRegistry {
    
    private static final EasSettingsHolder INSTANCE2 = new EasSettingsHolder();
    
    protected EasSettingsHolder(){
        super();
        this.calendarSettings = new FolderSyncSettings(true, true);
        this.tasksSettings = new FolderSyncSettings(true, true);
    }

    public static SyncSettingsProvider getInstance(){
        return INSTANCE2;
    }
}

/*
 * Singleton that maps sync type codes to FolderSyncSettings objects built once in the constructor.
 * getSettings returns the shared object for a code, and getSettingsMap builds a new map over those
 * same objects on each call, so changes to an object show through both.
 */
package com.pelvitec.Z7.service.persistence;

import java.util.HashMap;
import java.util.Map;

public class FolderSyncSettingsRegistry implements SyncSettingsProvider {

	private static final FolderSyncSettingsRegistry INSTANCE = new FolderSyncSettingsRegistry();
	
	private FolderSyncSettings defaultSettings;
	protected FolderSyncSettings contactsSettings;
	protected FolderSyncSettings calendarSettings;
	protected FolderSyncSettings tasksSettings;
	protected FolderSyncSettings notesSettings;
	protected FolderSyncSettings fallbackSettings;
	
	/**
	 * Protected, so a subclass can construct the registry and reassign the protected fields;
	 * defaultSettings is private and keeps the value set here.
	 */
	protected FolderSyncSettingsRegistry() {
		defaultSettings = new FolderSyncSettings(true, false);
		contactsSettings = new FolderSyncSettings(false, false);
		calendarSettings = new FolderSyncSettings(false, false);
		tasksSettings = new FolderSyncSettings(false, false);
		notesSettings = new FolderSyncSettings(false, false);
		fallbackSettings = new FolderSyncSettings(false, true);
	}
	
	/**
	 * Get singleton instance of this registry.
	 * @return SyncSettingsProvider instance
	 */
	public static SyncSettingsProvider getInstance() {
		return INSTANCE;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvitec.Z7.service.persistence.SyncSettingsProvider#getSettings(int)
	 */
	@Override
	public final FolderSyncSettings getSettings(final int syncType) {
		// Codes 1 to 5 each have their own object; any other code, such as 0 or 7, gets
		// fallbackSettings.
		switch(syncType) {
			case 1: {
				return defaultSettings;
			}
			case 2: {
				return contactsSettings;
			}
			case 5: {
				return calendarSettings;
			}
			case 3: {
				return tasksSettings;
			}
			case 4: {
				return notesSettings;
			}
			default: {
				return fallbackSettings;
			}
		}
	}
	
	
	@Override
	public Map getSettingsMap() {
		HashMap map = new HashMap();
		map.put(Integer.valueOf(1), defaultSettings);
		map.put(Integer.valueOf(2), contactsSettings);
		map.put(Integer.valueOf(5), calendarSettings);
		map.put(Integer.valueOf(3), tasksSettings);
		map.put(Integer.valueOf(4), notesSettings);
		// Key 0 stands for the fallback entry that getSettings returns for any unlisted code.
		map.put(Integer.valueOf(0), fallbackSettings);
		return map;
	}
}

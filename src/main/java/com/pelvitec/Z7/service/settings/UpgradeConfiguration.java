package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.preference.IntSetting;
import com.pelvitec.Z7.common.preference.LongSetting;
import com.pelvitec.Z7.common.preference.Setting;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.common.preference.StringSetting;

/**
 * Stores upgrade state through the resolver: what was discovered online and the upgrade being
 * downloaded.
 */
public  class UpgradeConfiguration 
{
	final private  String tag = "UpgradeConfiguration";
	
	//latestUpgradeXXX are settings related to upgrades we have discovered online
	/**
	 * The version of the latest upgrade we have discovered online
	 */
	Setting latestUpgradeVersion = new StringSetting("latest_upgrade_version", 0);
	/**
	 * The type of the latest upgrade we have discovered online
	 */
	Setting latestUpgradeType = new IntSetting("latest_upgrade_type", 0);
	/**
	 * The rid of the latest upgrade we have discovered online
	 */
	Setting latestUpgradeRid = new LongSetting("latest_upgrade_rid", 0);
	
	/**
	 * activeUpgradeXXX are settings related to the upgrade we are retrieving or processing
	 */
	
	Setting activeUpgradeVersion = new StringSetting("active_upgrade_version", 0);
	/**
	 * The type of the latest upgrade we have discovered online
	 */
	Setting latestUpgradeTypeCopy = new IntSetting("latest_upgrade_type", 0);
	
	/**
	 * The rid of the upgrade we are processing
	 */
	Setting activeUpgradeRid = new LongSetting("active_upgrade_rid", 0);
	/**
	 * The size of the upgrade we are processing
	 */
	Setting activeUpgradeSize = new IntSetting("active_upgrade_size", 0);
	/**
	 * The number of bytes downloaded of the upgrade we are processing
	 */
	Setting activeUpgradeDownloadedBytes = new IntSetting("active_upgrade_downloaded_bytes", 0);
	
	private  SettingResolver settings;
	
	public UpgradeConfiguration(SettingResolver s)
	{
		settings = s;
	}
	
	public boolean setLatestUpgradeVersion(String version)
	{
		return settings.store(latestUpgradeVersion, version);//The latest upgrade we know about
	}
	public int getLatestUpgradeType()
	{
		// Gives -1 when no type has been stored.
		return settings.resolve(latestUpgradeType, -1);//The latest upgrade we know about
	}
	public boolean setLatestUpgradeType(int type )
	{
		return settings.store(latestUpgradeType, type);//The latest upgrade we know about
	}
	public boolean setLatestUpgradeRid(long rid )
	{
		return settings.store(latestUpgradeRid, rid);//The latest upgrade we know about
	}
	public long getActiveUpgradeRid( )
	{
			// Gives 0 when no active upgrade rid has been stored.
			return settings.resolve(activeUpgradeRid, (long)0);//The ACTIVE upgrade
			
	}
	public boolean setActiveUpgradeSize(int size)
	{
		return settings.store (activeUpgradeSize, size);//The ACTIVE upgrade
	}
	
    public int getActiveUpgradeDownloadedBytes()
    {
        // Gives 0 when nothing has been stored, which is the same as a download that has not
        // started.
        return settings.resolve(activeUpgradeDownloadedBytes, 0);
    }
    
    public boolean setActiveUpgradeDownloadedBytes(int bytes)
    {
        return settings.store(activeUpgradeDownloadedBytes, bytes);
    }
}

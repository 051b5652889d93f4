/*
 * Holds one DeviceInfo under "DeviceInformation"; DeviceInfoEncoder writes the device block only
 * when it is present.
 */
package com.pelvitec.deviceinfo;

import com.pelvitec.eas.model.PropertyItem;

public class DeviceInfoContainer extends PropertyItem
{
	public DeviceInfoContainer()
	{
	}

	public void setDeviceInformation(DeviceInfo deviceInfo)
	{
        setProperty("DeviceInformation", deviceInfo);
	}

	public DeviceInfo getDeviceInformation()
	{
		return (DeviceInfo)getProperty("DeviceInformation");
	}
}

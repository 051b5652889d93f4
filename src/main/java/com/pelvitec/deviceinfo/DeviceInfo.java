/*
 * Holds the device details that DeviceInfoEncoder writes out: model, IMEI, OS, OS language,
 * friendly name and phone number, each a String under its own property key. Each getter returns
 * what its setter stored. The encoder omits any field whose getter returns null, so such a field
 * never reaches the request.
 */
package com.pelvitec.deviceinfo;

import com.pelvitec.eas.model.PropertyItem;

public class DeviceInfo extends PropertyItem
{
	public DeviceInfo()
	{
	}

	public void setModel(String model)
	{
        setProperty("model", model);
	}

	public void setImei(String imei)
	{
        setProperty("imei", imei);
	}

	public void setOs(String os)
	{
        setProperty("os", os);
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
        setProperty("phoneNumber", phoneNumber);
	}

	public void setFriendlyName(String friendlyName)
	{
        setProperty("friendlyName", friendlyName);
	}

	public void setOsLanguage(String osLanguage)
	{
        setProperty("osLanguage", osLanguage);
	}

	public String getModel()
	{
		return getStringProperty("model");
	}

	public String getImei()
	{
		return getStringProperty("imei");
	}

	public String getOs()
	{
		return getStringProperty("os");
	}

	public String getOsLanguage()
	{
		return getStringProperty("osLanguage");
	}

	public String getFriendlyName()
	{
		return getStringProperty("friendlyName");
	}
	
	public String getPhoneNumber()
	{
		return getStringProperty("phoneNumber");
	}
}

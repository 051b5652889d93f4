/*
 * Result that DeviceInfoParser fills in: the top-level status, the device information status and
 * the list of returned email addresses.
 */
package com.pelvitec.deviceinfo;

import com.pelvitec.eas.model.PropertyItem;

import java.util.List;

public class DeviceInfoResponse extends PropertyItem
{
	public DeviceInfoResponse()
	{
	}

	public void setDeviceInformationStatus(Integer status)
	{
        setProperty("DeviceInformationStatus", status);
	}

	public Integer getDeviceInformationStatus()
	{
		return getIntegerProperty("DeviceInformationStatus");
	}
	
	/**
	 * Separate from getDeviceInformationStatus: the parser fills this from the top-level status
	 * element and the other from the nested one.
	 */
	public Integer getStatus()
	{
		return getIntegerProperty("status");
	}

	public void setStatus(Integer status)
	{
        setProperty("status", status);
	}

	public void setEmailAddresses(List<String> addresses)
	{
        setProperty("EmailAddresses", addresses);
	}

	/**
	 * The unchecked cast relies on setEmailAddresses being what writes this key.
	 */
	@SuppressWarnings("unchecked")
    public List<String> getEmailAddresses()
	{
		return (List<String>)getProperty("EmailAddresses");
	}
}

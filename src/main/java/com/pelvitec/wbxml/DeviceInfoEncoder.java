/*
 * Turns a DeviceInfoContainer into WBXML bytes. It writes a fixed header of nested tags, then the
 * device block when the container holds a DeviceInfo, then closes the root tag and ends the
 * document.
 */
package com.pelvitec.wbxml;

import com.pelvitec.deviceinfo.DeviceInfo;
import com.pelvitec.deviceinfo.DeviceInfoContainer;

import java.io.IOException;

public class DeviceInfoEncoder
{
	public DeviceInfoEncoder()
	{
	}
	
	public static byte [] encode(DeviceInfoContainer deviceInfoContainer) throws IOException
	{
		WbxmlWriter wbxml = new WbxmlWriter();
		// The two endTag calls close 1159 and 1181 only, leaving 1157 open until the endTag before
		// endDocument.
		wbxml.startTag(1157).
            startTag(1181).
            startTag(1159).
            endTag().
            endTag();
		
		// A null container throws NullPointerException here.
		DeviceInfo info = deviceInfoContainer.getDeviceInformation();
		
		if (info != null)
		{
			writeDeviceInfo(wbxml, info);
		}
		
		wbxml.endTag().endDocument();
		
		return wbxml.toBytes();
	}

    private static void writeDeviceInfo(WbxmlWriter wbxml, DeviceInfo info) throws IOException
    {
        // Tag 1160 nests inside 1174, and the two endTag calls at the end close both; fields are
        // written in a fixed order, and null fields are not written at all.
        wbxml.startTag(1174);
        wbxml.startTag(1160);
        
        if (info.getModel() != null)
        	wbxml.writeText(1175, info.getModel());
        
        if (info.getImei() != null)
        	wbxml.writeText(1176, info.getImei());
        
        if (info.getFriendlyName() != null)
        {
        	wbxml.writeText(1177, info.getFriendlyName());
        }
        
        if (info.getOs() != null)
        	wbxml.writeText(1178, info.getOs());
        
        if (info.getOsLanguage() != null)
        	wbxml.writeText(1179, info.getOsLanguage());
        
        if (info.getPhoneNumber() != null)
        {
        	wbxml.writeText(1180, info.getPhoneNumber());
        }
        
        wbxml.endTag();
        wbxml.endTag();
    }
}

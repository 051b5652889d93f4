/*
 * Parses a WBXML device-information reply into a DeviceInfoResponse through nested loops; each
 * loop reads children until nextTag returns 3 and skips tags it does not handle. The root must be
 * tag 1157. At the top level, tag 1158 is the overall status and tag 1174 leads to a nested
 * status. Tag 1181 leads through 1159 and 1182 to a list of 1183 address strings.
 */
package com.pelvitec.wbxml;

import com.pelvitec.deviceinfo.DeviceInfoResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoParser extends WbxmlReader
{
	public DeviceInfoParser()
	{
	}
	
	public DeviceInfoResponse parse(InputStream in) throws IOException
	{
        DeviceInfoResponse reply = null;
        
        open(in);
        // A wrong root throws a bare IOException and no response is returned.
        if (nextTag(0) != 1157)
        {
            throw new IOException();
        }
        reply = new DeviceInfoResponse();
        
        // tag 3 closes the current element
        while (nextTag(0) != 3)
        {
            switch (tag)
            {
            	case 1158:
            		reply.setStatus(Integer.valueOf(readInt()));
            		break;
            	case 1174:
            		parseStatus(reply);
            		break;
            	case 1181:
            		parseInfo(reply);
            		break;
            	default:
            		skip();
            }
        }

		return reply;
	}

    private void parseStatus(DeviceInfoResponse reply) throws IOException
    {
        // Only tag 1158 is read here, and it sets the device information status, not the top-level
        // one.
        while (nextTag(1174) != 3)
        {
            switch (tag)
            {
            	case 1158:
            		reply.setDeviceInformationStatus(Integer.valueOf(readInt()));
            		break;
            	default:
            		skip();
            }
        }
    }

    private void parseInfo(DeviceInfoResponse reply) throws IOException
    {
        while (nextTag(1181) != 3)
        {
            switch (tag)
            {
            	case 1159:
            		parseInfoBody(reply);
            		break;
            	default:
            		skip();
            }
        }
    }

    private void parseInfoBody(DeviceInfoResponse reply) throws IOException
    {
        while (nextTag(1159) != 3)
        {
            switch (tag)
            {
            	case 1182:
            		parseEmailAddresses(reply);
            		break;
            	default:
            		skip();
            }
        }
    }

    private void parseEmailAddresses(DeviceInfoResponse reply) throws IOException
    {
    	// The list is created on the first address, so an address block with none leaves the
    	// property unset; each later non-empty block is passed to setEmailAddresses again.
    	List<String> emailAddresses = null;
        while (nextTag(1182) != 3)
        {
            switch (tag)
            {
            	case 1183:
            		if (emailAddresses == null)
            		{
            			emailAddresses = new ArrayList<String>();
            		}
            		emailAddresses.add(readString());
            		break;
            	default:
            		skip();
            }
        }
        
        if (emailAddresses != null)
        {
        	reply.setEmailAddresses(emailAddresses);
        }
    }
}

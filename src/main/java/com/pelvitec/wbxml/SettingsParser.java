/*
 * Parses a WBXML reply into a MessageStatus. The root must be tag 325, and each tag-330 block
 * supplies a status integer (331) plus source and destination message ids (327 and 332). Unknown
 * tags are skipped, and a repeated tag simply calls its setter again.
 */
package com.pelvitec.wbxml;

import com.pelvitec.eas.model.MessageStatus;

import java.io.IOException;
import java.io.InputStream;

public class SettingsParser extends WbxmlReader
{
	public SettingsParser()
	{
	}
	
	public MessageStatus parse(InputStream in) throws IOException
	{
        MessageStatus reply = null;
        
        open(in);
        // Any other root tag raises a bare IOException before a MessageStatus is created.
        if (nextTag(0) != 325)
        {
            throw new IOException();
        }
        reply = new MessageStatus();
        
        // tag 3 closes the current element
        while (nextTag(0) != 3)
        {
            switch (tag)
            {
            	case 330:
            		parseSettings(reply);
            		break;
            	default:
            		skip();
            }
        }

		return reply;
	}

    private void parseSettings(MessageStatus reply) throws IOException
    {
        while (nextTag(330) != 3)
        {
            switch (tag)
            {
            	case 331:
            		reply.setStatus(Integer.valueOf(readInt()));
            		break;
            	case 327:
            		reply.setSrcMessageId(readString());
            		break;
            	case 332:
            		reply.setDstMessageId(readString());
            		break;
            	default:
            		skip();
            }
        }
    }
}

/*
 * Parses a reply whose root must be 519 into one MeetingResponseResult, reading calendar id,
 * status and request id from each 522 child and skipping everything else.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.model.MeetingResponseResult;
import com.pelvitec.wbxml.WbxmlReader;

import java.io.IOException;
import java.io.InputStream;

public class SyncResponseParser extends WbxmlReader {

	public MeetingResponseResult parseDocument(InputStream input) throws IOException {
	    open(input);
		int t = nextTag(0);
	    // Any other root fails with a message-less IOException before a result object exists.
	    if (t != 519) {
	    	throw new IOException();
	    }
	    MeetingResponseResult aggregator = new MeetingResponseResult();       
	    // Loop here through the remaining tags       
	    while (true) {
	    	t = nextTag(0);
	    	if (t == 3) {
	    		break;
	    	} else if (tag == 522) {
	    		parseBody(aggregator);
	    	} else {
	    		skip();
	    	}
	    }
	    return aggregator;
	}

	/**
	 * Every 522 element found by parseDocument writes into the same result, so a later element
	 * calls the setters again.
	 */
	public void parseBody(MeetingResponseResult result) throws IOException {
	    while (nextTag(522) != 3) {
	    	if (tag == 517) {
	    		result.setCalendarId(readText());
	    	} else if (tag == 523) {
	    		result.setStatus(readInt());
	     	} else if (tag == 520) {
	    		result.setRequestId(readText());
	     	} else {
	            skip();
	        }
	    }
	}

}

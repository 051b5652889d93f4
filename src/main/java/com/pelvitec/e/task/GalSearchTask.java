/*
 * Searches the GAL store for the query text with a Search request and returns the results gathered
 * by SyncParser. The body asks for the range 0-99. Write failures become code 11 and read failures
 * code 10. The response is closed in finally.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.sync.SyncParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieval of names from the Global Address List.
 * 
 *
 */
public class GalSearchTask extends ServiceTask {
    
    public GalSearchTask(String query) {
        this.query = query;
    }
    
    /**
     * Sent unchanged as the search text.
     */
    private String query;

    @Override
	public Object execute() throws EasException {
		WbxmlWriter writer = new WbxmlWriter(true);
		
		try {
			writer.startTag(965);
			writer.startTag(967);
			writer.writeTag(968, "GAL");
			writer.writeTag(969, query);
			writer.startTag(970);
			writer.writeTag(971, "0-99");
			writer.endTag().endTag().endTag().endDocument();
		}
		catch(IOException e) {
			throw new EasException(11, e);
		}
		getLogger().verbose("GalTask", "sending search request");
		EasResponse response = sendRequest("Search", writer.toBytes());
		getLogger().verbose("GalTask", "response: "+response);
		try {
			checkStatus(response.getStatus());
        	SyncParser parser = new SyncParser();
        	try {
        		parser.parse((InputStream)response.getEntity().getContent());
        		return parser.getResults();
        	}
            catch(IOException e)
            {
                throw new EasException(10, e);
            }
		} finally {
			EasResponse.closeResponse(response);
		}
	}
}

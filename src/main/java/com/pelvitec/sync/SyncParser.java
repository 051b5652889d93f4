/*
 * Reads a WBXML sync response into a SyncResults through nested loops. parse checks the root tag
 * and hands each tag-973 block to parseCollections, which passes tag-967 collections to
 * parseCollection; that passes tag-974 blocks to parseItems, which passes tag-975 entries to
 * parseItem. Every level loops until nextTag returns 3 and skips tags it does not handle. The
 * results field is never reset, so repeated parse calls add to the same SyncResults.
 */
package com.pelvitec.sync;

import com.pelvitec.wbxml.WbxmlReader;

import java.io.IOException;
import java.io.InputStream;

public class SyncParser extends WbxmlReader
{
	/**
	 * Package-private; parse recreates it if it has been set to null.
	 */
	SyncResults results = new SyncResults();
	
    public SyncResults getResults()
    {
        return results;
    }
    
    /**
     * Reads the response and collects its items into the results.
     * 
     * @param in InputStream
     * @return true if fewer items were received than the announced count
     */
    public boolean parse(InputStream in) throws IOException
    {
    	boolean moreAvailable;

        open(in);
        // Any other root tag aborts with a bare IOException before anything is added.
        if (nextTag(0) != 965)
        {
            throw new IOException();
        }
        
        // tag 3 closes the current element
        while (nextTag(0) != 3)
        {
            switch (tag)
            {
            	case 973:
                    if (results == null)
                    {
                    	results = new SyncResults();
                    }
                    // The shared field is passed down, so every level writes into the same object.
                    parseCollections(results);
                    break;
                default:
                    skip();
            }
        }
        
        // Example: a count of 10 with 4 items read gives true, and a null items list gives false.
        moreAvailable = (results.items != null) && (results.items.size() < results.count);
        return moreAvailable;
    }
    
	/**
	 * Adds an item once its server id and sender have been read
	 */
	public void parseItem(SyncResults results) throws IOException
	{
		// Each variable keeps the last value read for its tag, and those absent from the entry
		// stay null.
		String serverId = null;
		String applicationData_emailTo = null;
		String applicationData_emailFrom = null;
		String applicationData_emailCc = null;
		String applicationData_emailSubject = null;
		String applicationData_emailReplyTo = null;
		String applicationData_emailDateReceived = null;
		String applicationData_emailImportance = null;
		String applicationData_emailRead = null;
		String applicationData_emailBody = null;
		String applicationData_emailBodyTruncated = null;
		
		while (nextTag(967) != 3)
		{
			switch (tag)
			{
				case 1029:
					serverId = readString();
					break;
				case 1035:
					applicationData_emailTo = readString();
					break;
				case 1036:
					applicationData_emailCc = readString();
					break;
				case 1030:
					applicationData_emailSubject = readString(); 
					break;
				case 1037:
					applicationData_emailReplyTo = readString();
					break;
				case 1038:
					applicationData_emailDateReceived = readString();
					break;
				case 1039:
					applicationData_emailFrom = readString();
					break;
				case 1031:
					applicationData_emailImportance = readString();
					break;
				case 1024:
					applicationData_emailRead = readString();
					break;
				case 1032:
					applicationData_emailBody = readString();
					break;
				case 1033:
					applicationData_emailBodyTruncated = readString();
					break;
				default:
					skip();
					break;
			}
		}
			
		// Entries lacking a server id or a sender are dropped without notice; the first argument
		// is always 0L here.
		if ((serverId != null) && (applicationData_emailFrom != null))
		{
			results.add(0L, serverId, 
					applicationData_emailTo,
					applicationData_emailCc,
					applicationData_emailSubject,
					applicationData_emailReplyTo,
					applicationData_emailDateReceived,
					applicationData_emailFrom,
					applicationData_emailImportance,
					applicationData_emailRead,
					applicationData_emailBody,
					applicationData_emailBodyTruncated);
		}
	}
	
	/**
	 * Process a sequence of items
	 */
	public void parseItems(SyncResults results) throws IOException
	{
		// Only tag-975 entries become items; other children are skipped whole.
		while (nextTag(967) != 3)
		{
			switch (tag)
			{
				case 975:
					parseItem(results);
					break;
				default:
					skip();
					break;
			}
		}
	}

	/**
	 * Parses each collection until the enclosing element ends.
	 */
	public void parseCollections(SyncResults results) throws IOException
	{
		while (nextTag(973) != 3)
		{
			switch(tag)
			{
			case 967:
				parseCollection(results);
				break;
			default:
				skip();
				break;
			}
		}
	}

    public void parseCollection(SyncResults results) throws IOException
    {
        while (nextTag(967) != 3)
        {
            switch(tag)
            {
            case 974:
                parseItems(results);
                break;
            case 971:
            	break;
            case 976:
                // A later count element overwrites an earlier one, even if it comes from another
                // collection.
                results.count = readInt();
            	break;
            default:
                skip();
                break;
            }
        }
    }
}

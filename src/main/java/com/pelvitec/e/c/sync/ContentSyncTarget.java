/*
 * Sends Sync requests for one folder in a loop until the server has no more data, using a parser
 * chosen by folder type both to write the request body and to read the reply. performSync writes
 * the request envelope, then either the initial-key code list or the options and local changes,
 * sends it, parses the reply into a SyncResponse and offers it to onResponse. Local changes go out
 * at most once per object, tracked by sentLocalChanges. A subclass whose onResponse takes the
 * reply gets a fresh holder for the next round, and performSync then returns null at the end.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.e.task.ServiceTask;
import com.pelvitec.e.task.SyncFolderType;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Encapsulates basic sync handling: request generation, response processing, and
 * error handling
 */
public abstract class ContentSyncTarget {

	ServiceTask context;

    /**
     * Specifies how service flag should be included in request
     */
    private boolean serverFlag;

    /**
     * Tracks whether local change has been included in this sync operation
     */
	private boolean sentLocalChanges;

	public ContentSyncTarget(ServiceTask context) {
		this.context = context;
		// Read once here, so a later settings change affects only targets created afterwards; the
		// same flag reaches SyncOptionsWriter and ContactsSyncCodec.
		this.serverFlag = context.getService().getSettings().isLegacyProtocol();
	}
	
    protected boolean getServerFlag() {
		return serverFlag;
	}

	/**
     * Processes response and returns true if
     * the response has been handled by another component.
     */
    protected boolean onResponse(SyncSession options, SyncResponse response) throws EasException {
        // With the default, the same SyncResponse is used for every round and returned at the end.
        return false;
    }
    
    /**
     * Creates a new response holder for the given sync key
     */
    private SyncResponse newRequest(SyncSession options, String syncKey) {
    	SyncResponse sync = new SyncResponse();
    	sync.setKey(syncKey);
    	return sync;
    }

    /**
     * Performs sync with default properties
     */
    protected SyncResponse sync(SyncSession options) throws EasException {
    	return performSync(options, options.getContent());
    }

    /**
     * Sends sync requests until the provider reports that no more data is available.
     * @throws EasException if processing fails
     */
    protected SyncResponse performSync(SyncSession options, SyncProperties properties) throws EasException {
        int iteration = 0;
        SyncResponse sync = newRequest(options, options.getKey());
		SyncOptionsWriter optionsWriter = new SyncOptionsWriter(properties, getServerFlag());
        boolean hasMore = true;
        Folder collection = options.getCollection();
        // Built once before the loop, so an unsupported folder type throws before any request is
        // sent, and state the parser keeps, such as isFinished, carries across rounds.
        AbstractSyncParser syncProvider = createSyncProvider(collection.getFolderType());

		while (hasMore) {
		    WbxmlWriter s = new WbxmlWriter(); 
		    try {
		        s.startTag(5).startTag(28).startTag(15).
		        tag(16, collection.getTypeName()).
		        tag(11, sync.getKey()).
		        tag(18, collection.getServerId());
		        if (syncProvider.getSyncKeys() != null && sync.isInitialKey()) {
		            s.startTag(32);
			    	int[] keys = syncProvider.getSyncKeys();
			        for (int key : keys) {
			            s.writeCode(key);
			        }
			        s.endTag();
		        }
		        SyncContent data = null;
		        if (!sync.isInitialKey()) {
			        if(collection.getType() != 4) {
			    		s.writeCode(30);
			        }
			        optionsWriter.writeOptions(s);
					// Data is fetched only on a non-initial key and only until a batch has gone
					// out; sentLocalChanges is never cleared in this class, so later calls on the
					// same object send no local changes.
					if (!this.sentLocalChanges) {
			            data = options.getData();
					}
			    }
			    if (!this.sentLocalChanges && data != null && data.hasChanges()) {
	            	context.getLogger().debug("ContentSyncTarget", "Sending local changes");
			        syncProvider.writeBatch(s, data);
			        this.sentLocalChanges = true;
			    }
			    s.endTag().endTag().endTag().finish();
			} catch (IOException e) {
				// Failures while building the request map to code 11; failures reading the reply,
				// including ParseException, map to 10.
				throw new EasException(11, e);
			}
        	context.getLogger().info("ContentSyncTarget", "Processing request " + sync.getSummary());
			int timeout = (sync.isInitialKey()) ? 120000 : 20000; 
        	context.getLogger().verbose("ContentSyncTarget", "sending Sync request");
			EasResponse response = context.sendRequestWithTimeout("Sync", s.toBytes(), timeout);
			context.getLogger().verbose("ContentSyncTarget", "response: " + response);
			try {
				context.checkStatus(response.getStatus());
				InputStream responseStream = (InputStream) response.getEntity().getContent();
				hasMore = syncProvider.parse(sync, responseStream);
	        	context.getLogger().debug("ContentSyncTarget", "Received server response:\n" + sync);
			} catch (IOException e) {
				throw new EasException(10, e);
			} catch (ParseException e) {
				throw new EasException(10, e);
			} finally {
				// Runs even when checkStatus or parsing throws.
				EasResponse.closeResponse(response);
			}
			// When a subclass took the reply and the server is done, null is returned; otherwise a
			// new holder continues from the key left in sync after parsing.
			if (onResponse(options, sync)) {
				if (!hasMore) {
					return null;
				}
	        	context.getLogger().debug("ContentSyncTarget", "Response cleared");
				sync = newRequest(options, sync.getKey());
			}
			if (syncProvider.isFinished()) {
				// stop once more than 100 consecutive finished responses were received
				iteration ++;
				// For example, the 101st finished reply in a row makes iteration 101 and ends the
				// loop, while one unfinished reply resets the count to 0.
				hasMore = ((iteration <= 100) && hasMore);
			} else {
				iteration = 0;
			}
		}
		return sync;
	}
    
    /**
     * A new parser per call; only Email, Calendar and Contacts are handled, and any other type
     * raises code 24.
     */
    private AbstractSyncParser createSyncProvider(SyncFolderType folderType) throws EasException {
    	AbstractSyncParser provider;
    	switch (folderType) {
	    	case Email: 
	    		provider = new SyncRequestWriter(); 
    	    	break;
	    	case Calendar: 
	    		provider = new CalendarSyncParser(context.getService().getSettings().getProtocolVersion()); 
    	    	break;
	    	case Contacts: 
	    		provider = new ContactsSyncCodec(getServerFlag()); 
    	    	break;
	    	default:
				throw new EasException(24, "SyncProvider is not implemented");
    	}
		return provider;
	}

}

/*
 * Runs one sync described by a SyncSession. With no collection set, the folder list itself is
 * synced through FolderSyncClient. Otherwise the collection is replaced by the folder that the
 * session's service finds for it, and the sync request goes through EasSyncTarget.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.e.c.sync.EasSyncTarget;
import com.pelvitec.e.c.sync.FolderSyncClient;

/**
 * A task that performs a sync.
 * A SyncSession describes the folder and operation  
 * 
 *
 */
public class SyncTask extends ServiceTask {

	private SyncSession session;
	
	public SyncTask() {
		session = new SyncSession();
	}
	
	public SyncTask(SyncSession session) {
		this.session = session;
	}
	
	
    @Override
    public SyncResponse execute() throws EasException
    {
    	getLogger().debug("SYNC_TASK", "***** EXECUTING SYNC");
        
    	Folder folder = session.getCollection();
        SyncResponse result = null;
        
        // A null collection is what selects the folder sync path.
        if (folder == null) {
        	getLogger().debug("SYNC_TASK", "***** FOLDER: NULL");
        	result = new FolderSyncClient(this).sync(session);
        } else {

	    	getLogger().debug("SYNC_TASK", "***** FOLDER: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");
	
	        // The session's own service resolves the folder, so the request uses that lookup's
	        // result rather than the folder object passed in.
	        session.setCollection(session.getService().findFolder(folder));
	        
	        result = new EasSyncTarget(this).performRequest(session);
        } 
        
        return result;
    }

}

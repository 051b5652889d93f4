package com.pelvitec.e.c.sync;

import com.pelvitec.Z7.service.eassync.EasSyncOperations;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.e.task.ServiceTask;

/**
 * Sync target that relays each received sync response to the sync operations handler.
 */
public class EasSyncTarget extends ContentSyncTarget {

    /**
     * Same task as the superclass context, kept under its own name for use here.
     */
    ServiceTask syncContext;

	public EasSyncTarget(ServiceTask context) {
        super(context);
        this.syncContext = context;
    }

    /**
     * Execute sync request on target folder and returns folder sync results on completion
	 * @return SyncResponse folder sync information or null
     */
    public SyncResponse performRequest(SyncSession context) throws EasException {
		SyncProperties options = context.getContent();
    	syncContext.getLogger().debug("CONTENT_SYNC_TARGET", "sending sync request " + options);
    	SyncResponse response = null;
		// The fetch path applies only to email with a positive truncation size when the server
		// flag is off.
		if (!getServerFlag() && 
				context.getCollection().isEmail() && 
				options.getTruncationSize() > 0) {
			response = new FetchSyncTask(syncContext, options).sync(context);
		} else {
    		response = sync(context);
		}
		return response;
    }

	@Override
    protected boolean onResponse(SyncSession session, SyncResponse response) {
		boolean handled = false;
		// Relay sync results as soon as the response has been received
		EasSyncOperations mail = session.getService();
		if (mail != null) {
			mail.queueResult(session.getCollection(), response);
			handled = true;
		}
		return handled;
	}
}

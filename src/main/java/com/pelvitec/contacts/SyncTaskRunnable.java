/*
 * Runs a sync for the given id on the owning syncer, then reports success through finishSync only
 * when the syncer's syncFailed flag is still false afterward.
 */
package com.pelvitec.contacts;

import com.pelvitec.collection.ResultCode;

// Runnable to perform Contact Sync Operation Internally

class SyncTaskRunnable implements Runnable {
    final ContactSyncer syncer;
    final String id;
    
    SyncTaskRunnable(ContactSyncer iSyncer, String id) {
        syncer = iSyncer;
        this.id = id;
    }

    public void run() {
    	syncer.performSync(id);
    	
    	if (!syncer.syncFailed) {
    		syncer.finishSync(ResultCode.SUCCESS);
    	}
    }
}

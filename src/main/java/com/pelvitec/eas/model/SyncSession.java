/*
 * Ties a sync key to a Folder and an EasSyncOperations service. getContent and getData both
 * delegate to the service; with no service set, they return the shared EMPTY_CONTENT or null.
 */
package com.pelvitec.eas.model;

import com.pelvitec.Z7.service.eassync.EasSyncOperations;

public class SyncSession extends SyncKeyHolder{

	private static final com.pelvitec.e.c.sync.SyncProperties EMPTY_CONTENT = new com.pelvitec.e.c.sync.SyncProperties();
	private EasSyncOperations service;
	private Folder collection;

	public Folder getCollection() {
		return collection;
	}

	public void setCollection(Folder collection) {
		this.collection = collection;
	}

	public EasSyncOperations getService(){
		return service;
	}

	public void setService(EasSyncOperations service) {
		this.service = service;
	}

	public com.pelvitec.e.c.sync.SyncProperties getContent() {
		com.pelvitec.e.c.sync.SyncProperties result = service==null?null:service.getSyncOptions();
		// Also falls back to EMPTY_CONTENT when the service returns null, so this method never
		// returns null; every session gets that same instance.
		return result == null ? EMPTY_CONTENT : result;
	}

	public SyncContent getData(){
		return service==null?null:service.buildSyncResponse(collection);
	}
}

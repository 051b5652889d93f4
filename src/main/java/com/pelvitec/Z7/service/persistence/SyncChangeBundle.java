/*
 * Mutable holder that groups an action code, a status and the folder, request, change and map item
 * of one sync change.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncTransport;

public class SyncChangeBundle {
    public int action;
    public int status;
    
	public FolderIdentifier item;
	public SyncItemIdentifier request;
	public SyncTransport change;
	public SyncMapItem command;
}

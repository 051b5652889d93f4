/*
 * Declares the operations a sync callback exposes. These include opening sessions for a SyncItem,
 * and running a SyncRequest against a SyncMessage in plain, filtered, mode-selected or
 * asynchronous form. They also include listeners keyed by a context object and a SyncPackage,
 * lifecycle calls such as suspend, resume, cancel and finish, and accessors for related sync
 * objects. Many calls return a ResultCode for their outcome.
 */
package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;

public interface SyncCallback {
	public SyncItemResult openSession( Object context,  	SyncItem item);
	public SyncItemResult openSessionWithOptions( Object context,  	SyncItem item,  	SyncMapItem mapItem);
	public ResultCode getStatus();
	public ResultCode resultForCode( int code);
	public ResultCode handleRequest( SyncListener listener);
	public ResultCode execute( SyncRequest request,  	SyncMessage message);
	public ResultCode executeWithFilter( SyncRequest request,  	SyncMessage message,  	SyncTransport transport,  	SyncMessage reply,  	SyncItemData itemData,  	int flags);
	/**
	 * mode is a short, the same type as the SyncFlags constants MODE_NORMAL and MODE_PARTIAL.
	 */
	public ResultCode executeWithMode( SyncRequest request,  	SyncMessage message,  	short mode);
	public void registerListener( SyncPackage pkg);
	public boolean hasListener( Object context,  	SyncPackage pkg);
	public boolean applyFlag(boolean flag);
	public ResultCode executeAsync( SyncRequest request,  	SyncMessage message,  	SyncTransport transport,  	SyncMessage reply,  	SyncItemData itemData,  	int flags);
	public ResultCode removeListener( Object context,  	SyncPackage pkg);
	public void reset();
	public void setTimeout(int timeout);
	public void notifyListener( Object context,  	SyncPackage pkg);
	public ResultCode cancel();
	public ResultCode finish();
	public boolean isClosed();
	public ResultCode suspend();
	public ResultCode resume();
	public int getPendingCount();
	public SyncMapProcessor getConfig();
	public SyncService getMetadata();
	public SyncSession getSession();
	public TxLogManager getCredentials();
	public int getVersion();
}

package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

public abstract class SyncSession  
{
	protected PacketSender dataStore;
    protected TransportAddress listener; 
    protected byte flags;
    protected ItemKeyResolver keyResolver;
    protected ResponseListener changeQueue;
    protected SyncService registry;
    protected SyncMapAccess syncMap;
    
    public SyncSession(PacketSender dataStore , TransportAddress listener, byte flags, ItemKeyResolver keyResolver,
            ResponseListener changeQueue, SyncService registry, SyncMapAccess syncMap)
    {
        this.dataStore = dataStore;
        this.listener = listener;
        this.flags = flags;
        this.keyResolver = keyResolver;
        this.changeQueue = changeQueue;
        this.registry = registry;
        this.syncMap = syncMap;
    }
    
    public PacketSender getDataStore()
    {
        return dataStore;
    }
    
    /**
     * Gets the listener of this session.
     *
     * @return listener.
     */
    public TransportAddress getListener()
    {
    	return listener;
    }
    
    /**
     * Sets the listener of this session.
     *
     * @param listener
     */
    public void setListener(TransportAddress listener)
    {
    	this.listener = listener;
    }
    
    /**
     * return session flags
     *
     * @return byte
     */
    public byte getFlags()
    {
        return flags;
    }
    
    /**
     * Returns the change queue of this session.
     *
     * @return ResponseListener
     */    
    public ResponseListener getChangeQueue()
    {
        return changeQueue;
    }
    
    /**
     * Returns the pending count, always 0 here.
     *
     * @return pending count.
     */
    public int getPendingCount()
    {
        return 0;
    }
    
    /**
     * Enables or disables the session, always OK here.
     *
     * @param enabled
     * @return ResultCode
     */
    public ResultCode setEnabled(boolean enabled)
    {
    	return ResultCode.OK;
    }
    
    /**
     * Handles a result code, always OK here.
     * 
     * @param rc result to handle
     * @return ResultCode
     */
    public ResultCode handleResult(ResultCode rc)
    {
    	return ResultCode.OK;
    }
    
    
    /**
     * returns if the session is enabled or not.
	 *      
     * @return true/false
     */
    public boolean isEnabled()
    {
    	return true;
    }    

    /**
     * Limits a count to 1 when the session is disabled.
     *
     * @param count count available
     * 
     * @return count allowed
     */
    public int limitCount(int count)
    {
        // A disabled session allows one item at a time.
        return (this.isEnabled())?count:1;
    }
    
    /**
     * Decides whether a package is accepted, returning the passed value here.
     *
     * @param pkg sync package
     * @param accepted
     * @return accepted.
     */
    /**
     * The sync mode a package of this session uses for the mode asked; sessions may narrow it.
     */
    public int resolveSyncMode(int mode)
    {
        return mode;
    }
    
    public boolean acceptPackage(SyncPackage pkg, boolean accepted)
    {
    	// The package decision is passed through unchanged.
    	return accepted;
    }

    /**
     * returns item registry.
     *
     * @return SyncService 
     */
    public SyncService getRegistry()
    {
    	return registry;
    }

    /**
     * returns an object to access the sync map for this session.
     *
     * @return SyncMapAccess
     */
    public SyncMapAccess getSyncMap()
    {
    	return syncMap;
    }

    /**
     * accessor for key resolver.
     *
     * @return ItemKeyResolver
     */
    public ItemKeyResolver getKeyResolver()
    {
    	return keyResolver;
    }
    
    /**
     * Maximum number of items, 10 here.
     *
     * @return count
     */
    public int getMaxItems()
    {
    	return 10;
    }
    
    /**
     * Creates the sync map processor for this session.
     *
     * @return SyncMapProcessor
     */
    public abstract SyncMapProcessor createProcessor();
}

package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.collection.ResultCode;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is a generalized class for all lists that sync and provides a way for the engine
 * to mark items seen, to add, update and delete items in the sync map, and to complete
 * pending changes.
 *
 */
public class SyncMapProcessor
{
    private AppLogger log = AppLogger.getLogger("com.pelvitec.sync.Z7SyncMap");
    protected short syncType;
    protected SyncSession session;
    protected int passCount;                     // number of the current processing pass
    protected boolean localChangesEnabled;       // when false changes are applied directly instead of queued as pending
    protected boolean tracking;                  // whether items seen in a pass are tracked
    protected HashMap seenItems;                 // item ID -> pass number in which the item was last seen
    protected int processedCount;
    
    /**
     * Constructor
     *
     * @param syncType  the sync type for this list
     * @param session  the sync session
     * @param localChangesEnabled  if local changes enabled or disabled
     * @param tracking  whether to track items seen or not
     */
    public SyncMapProcessor(short syncType, SyncSession session, boolean localChangesEnabled, boolean tracking)
    {
        this.syncType = syncType;
        this.session = session;
        this.passCount = 0;
        this.localChangesEnabled = localChangesEnabled;
        this.tracking = tracking;
        this.seenItems = new HashMap();
        this.processedCount = 0;
    }
    
    /**
     * Refreshes the sync map.  For the normal sync type the result is always OK, otherwise
     * the sync result of the map is returned.
     *
     * @return ResultCode
     */
    public ResultCode refresh()
    {
        // The map is always refreshed first, but its own result is discarded; only the sync type
        // decides what is returned.
        ResultCode rc = session.getSyncMap().refreshMap();
        // Normal mode reports OK even when the refresh failed, while any other mode returns the
        // map's stored sync result instead.
        if (syncType == SyncFlags.MODE_NORMAL)
            rc = ResultCode.OK;
        else
            rc = session.getSyncMap().getSyncResult();
        
        return rc;
    }

    /**
     * Adds a local item to the sync map.
     *
     * @param lid  the light id
     * @param itemId  the message id
     * @param key  the data store key
     * @param changeKey  the data store changekey
     * @param datatype  the data type such as folder, map, contact, etc
     *
     * @return resultcode
     */
    public ResultCode addItem(int lid, int itemId, SyncMessage key, SyncTransport changeKey, short datatype)
    {
        // A local add carries remote change count 0 and never sets the remote flag, so the pending
        // add it queues is never flagged 32.
        return addItemInternal(true, lid, itemId, key, changeKey, datatype, (short)0, false);
    }
    
    /**
     * Adds an item to the sync map for a remote change.
     *
     * @param lid  the light id
     * @param itemId  the message id
     * @param key  the native key
     * @param changeKey  the change key
     * @param dataType  the data type such as contact, folder, map, etc
     * @param remoteChangeCount  the remote change count of item
     * @param remote  whether the item is flagged as remote
     *
     * @return resultcode
     */
    public ResultCode addItemRemote(int lid, int itemId, SyncMessage key, SyncTransport changeKey, short dataType, short remoteChangeCount, boolean remote)
    {
        // A remote add is never queued as pending; it always writes the key, change key and remote
        // change count straight into the map item.
        return addItemInternal(false, lid, itemId, key, changeKey, dataType, remoteChangeCount, remote);
    }
    
    /**
     * Updates a local item in the sync map.
     *
     * @param lid  the light id
     * @param itemId  the message id
     * @param key  the native key
     * @param newKey  the change key
     * @param dirty  forces the update even if nothing else changed
     * @param remote  whether the change is treated as remote
     *
     * @return ResultCode
     */
    public ResultCode updateItemWithFlags(int lid, int itemId, SyncMessage key, SyncTransport newKey, boolean dirty, boolean remote)
    {
        return updateItemInternal(true, lid, itemId, key, newKey, dirty, remote, (short)0);
    }
    
    /**
     * Updates a local item in the sync map without the dirty and remote flags.
     *
     * @param lid  the light id
     * @param itemId  the message id
     * @param key  the native key
     * @param newKey  the change key
     *
     * @return resultcode
     */ 
    public ResultCode updateItem(int lid, int itemId, SyncMessage key, SyncTransport newKey)
    {
        return updateItemWithFlags(lid, itemId, key, newKey, false, false);
    }
    
    /**
     * Updates an item in the sync map for a remote change.
     *
     * @param lid  the light id
     * @param itemId  the message id
     * @param key  the native key
     * @param changeKey  the change key
     * @param remoteChangeCount  the server's new change count
     */
    public ResultCode updateRemoteItem(int lid, int itemId, SyncMessage key, SyncTransport changeKey, short remoteChangeCount)
    {
        return updateItemInternal(false, lid, itemId, key, changeKey, false, false, remoteChangeCount);
    }
    
    /**
     *
     * @param itemId  the message id
     *
     * @return Resultcode
     */    
    public ResultCode deleteItem(int itemId)
    {
        return deleteInternal(true, itemId, (short)0);
    }
    
    /**
     *
     * @param itemId  the message id
     * @param remote  whether the change is treated as remote
     *
     * @return ResultCode
     */
    public ResultCode deleteItemFlagged(int itemId, boolean remote)
    {
        return deleteInternalFlagged(true, itemId, (short)0, remote);
    }
    
    /**
     *
     * @param itemId  the message id
     * @param remoteChangeCount  the server's new change count
     *
     * @return ResultCode
     */ 
    public ResultCode deleteRemoteItem(int itemId, short remoteChangeCount)
    {
        return deleteInternal(false, itemId, remoteChangeCount);
    }
    
    /**
     *
     * @param itemId  the message id
     * @param remoteChangeCount  the server's new change count
     *
     * @return ResultCode
     */
    public ResultCode deleteRemoteItemFlagged(int itemId, short remoteChangeCount)
    {
        return deleteInternalFlagged(false, itemId, remoteChangeCount, false);
    }
    
    /**
     *
     * @param itemId  the message id
     *
     * @return the map item, null if not found
     */
    public SyncMapItem getSyncMapItem(int itemId)
    {
        //Find takes a pointer to a struct, so we're faking that here
        SyncMapItem[] item = new SyncMapItem[1];
        // findItem fills slot 0 of the array; a failed lookup yields null rather than a stale or
        // partly filled item.
        if (ResultCode.succeeded(session.getSyncMap().findItem(itemId, item)))
            return item[0];  
        return null;
    }

    /**
     * Lookup by name is not supported.
     *
     * @param name the name of the item to find
     *
     * @return always null
     */
    public SyncMapItem getItemByName(String name)
    {
    	SyncMapItem rc = null;
        return rc;
    }
    
    
    
    /**
     * Completes the pending change of the item matching the passed change counts and
     * stores the item in the sync map.
     * 
     * @param itemId  the message id
     * @param localChangeCount  the local change count as completed
     * @param remoteChangeCount  the remote change count as completed
     * 
     * @return ResultCode
     */
    public ResultCode completePending(int itemId, short localChangeCount, short remoteChangeCount)
    {
        //Find takes a pointer to a struct, so we're faking that here
        SyncMapItem[] item = new SyncMapItem[1];
        ResultCode rc = ResultCode.OK;
        // The assignment inside the condition keeps the lookup's failure code as the return value
        // when the item is not found.
        if (!ResultCode.failed(rc = session.getSyncMap().findItem(itemId, item)))
        {
            // Completion may fail when nothing is pending or the counts are older than the first
            // pending entry; the map is then left untouched.
            rc = item[0].completeChange(localChangeCount, remoteChangeCount);
            if (!ResultCode.failed(rc))
                rc = session.getSyncMap().updateMapItem(item[0]);
        }

        return rc;
    }
    

    /**
     * Forces completion of the pending change matching the passed change counts.  Does
     * nothing if local changes are disabled.
     * 
     * @param itemId  the message id
     * @param localChangeCount  the local change count to complete
     * @param remoteChangeCount  the remote change count to complete
     *
     * @return ResultCode
     */
    public ResultCode completeRemotePending(int itemId, short localChangeCount, short remoteChangeCount)
    {
        // Without local changes nothing is ever queued, so there is nothing to complete and OK is
        // returned.
        if (!localChangesEnabled)
            return ResultCode.OK;
        
        //Find takes a pointer to a struct, so we're faking that here
        SyncMapItem[] item = new SyncMapItem[1];
        ResultCode rc = ResultCode.OK;
        if (!ResultCode.failed(rc = session.getSyncMap().findItem(itemId, item)))
        {
            // The forced completion's result is ignored and OK is returned, and the item is not
            // written back to the map, so only the in-memory item changes.
            item[0].completeChangeForced(localChangeCount, remoteChangeCount);
            rc = ResultCode.OK;
        }

        return rc;
    }
    
    /**
     * Clears the pending changes of an item.  Does nothing if local changes are disabled.
     *
     * @param itemId  the message id
     *
     * @return resultcode
     */
    public ResultCode completeLocalPending(int itemId)
    {
        // Without local changes nothing is ever queued, so there is nothing to clear and OK is
        // returned.
        if (!localChangesEnabled)
            return ResultCode.OK;
        
        //Find takes a pointer to a struct, so we're faking that here
        SyncMapItem[] item = new SyncMapItem[1];
        ResultCode rc = ResultCode.OK;
        if (!ResultCode.failed(rc = session.getSyncMap().findItem(itemId, item)))
        {
            // The pending chain is dropped in memory only; the map is not updated here.
            rc = item[0].clearPendingChanges();
            if (!ResultCode.failed(rc))
                rc = ResultCode.OK;
        }

        return rc;
    }
    
    /**
     * Looks up the message id for a detailed native key.
     *
     * @param key the detailed nativekey
     * @param itemId  the message id return
     *
     * @return resultcode
     */
    public ResultCode lookupDetailedId(SyncRequest key, int[] itemId)
    {
        ResultCode rc = ResultCode.OK;
        //If it's a null key the message ID is obviously zero
        if (key == null)
        {
            // A null key maps to item ID 0, which lookupDetailedKey maps back to a null key.
            itemId[0] = 0;
            return rc;
        }
        
        /*
         * A ready key is resolved through the registry, otherwise the sync map is searched.
         */
        if (key.isReady())
                rc = ResultCode.failed(session.getRegistry().sendRequestWithIds(key, itemId))?ResultCode.FAILED:ResultCode.OK;
        else
        {
            SyncMapItem[] item = new SyncMapItem[1];
            if (!ResultCode.failed(rc = session.getSyncMap().findItemByKey(key, item)))
                itemId[0] = item[0].getItemId();
        }

        return rc;
    }

    /**
     * Looks up the message id for a native key.
     *
     * @param key the native key
     * @param itemId  the message id return
     *
     *@return resultcode
     */
    public ResultCode lookupItemId(SyncMessage key, int[] itemId)
    {
        ResultCode rc = ResultCode.OK;
        // Message type 1 is cast to SyncRequest, so any key reporting type 1 must be that
        // class or a ClassCastException follows.
        if (key.getMessageType()==1)
            rc = lookupDetailedId((SyncRequest)key, itemId);
        else {
            SyncMapItem[] item = new SyncMapItem[1];
            if (!ResultCode.failed(rc = session.getSyncMap().findItemByKey(key, item)))
                itemId[0] = item[0].getItemId();
        }

        return rc;
    }

    /**
     * Looks up the detailed native key for a message id.
     *
     * @param itemId  the message id
     * @param detailedKey the detailed nativekey return
     *
     *@return resultcode
     */
    public ResultCode lookupDetailedKey(int itemId, SyncRequest[] detailedKey)
    {
        ResultCode rc = ResultCode.OK;
        //If it's a detailed message ID we can lookup the details
        if (ValueItem.isValidRange(itemId))
        {
            // Item ID 0 is checked only after isDetailedId, so it maps to a null key only when 0
            // counts as a detailed ID.
            if (itemId == 0)
            {
                detailedKey[0] = null;
                return rc;
            }
            
            rc = ResultCode.failed(session.getRegistry().sendRequests(itemId, detailedKey))?ResultCode.FAILED:ResultCode.OK;
        }
        else
        {
            SyncMapItem[] item = new SyncMapItem[1];

            if (!ResultCode.failed(rc = session.getSyncMap().findItem(itemId, item)))
                detailedKey[0] = (SyncRequest)item[0].getNativeKey();
        }

        return rc;
    }

    /**
     * Looks up the native key for a message id.
     *
     * @param itemId  the message id
     * @param key the native key return
     *
     *@return resultcode
     */
    public ResultCode lookupNativeKey(int itemId, SyncMessage[] key)
    {
        SyncMapItem[] item = new SyncMapItem[1];

        ResultCode rc = ResultCode.OK;
        if (!ResultCode.failed(rc = session.getSyncMap().findItem(itemId, item)))
            key[0] = item[0].getNativeKey();

        return rc;
    }    
    
    /**
     * Removes the map item with the passed native key from the sync map.
     *
     * @param key the native key
     *
     *@return resultcode
     */
    public ResultCode itemRemoved(SyncMessage key)
    {
        ResultCode rc = ResultCode.OK;
        SyncMapItem[] item = new SyncMapItem[1];

        if (ResultCode.succeeded(rc = session.getSyncMap().findItemByKey(key, item)))
            rc = session.getSyncMap().removeItemById(item[0].getItemId());
        else {
            if (log.isDebugEnabled())
                log.debug("Unable to find item : "+key);
            // Any lookup failure is reported as plain FAILED rather than the map's own code.
            rc = ResultCode.FAILED;
        }

        return rc;
    }

    /**
     * Changes the native key of a map item.  A null new key removes the item, so a remove is
     * itemChanged(key, null) and a move is itemChanged(oldKey, newKey).
     *
     * @param oldKey  the original native key
     * @param newKey  the new native key
     *
     *@return resultcode
     */
    public ResultCode itemChanged(SyncMessage oldKey, SyncMessage newKey)
    {
        // A null new key means removal, so itemChanged(key, null) behaves exactly as
        // itemRemoved(key).
        if (newKey == null) {
            return itemRemoved(oldKey);
        }
        SyncMapItem[] item = new SyncMapItem[1];
        ResultCode rc = ResultCode.OK;
        if (ResultCode.succeeded(rc = session.getSyncMap().findItemByKey(oldKey, item)))
        {
            // setNativeKey also pushes the new key down the pending chain, so queued changes
            // follow the move.
            item[0].setNativeKey(newKey);
            rc = session.getSyncMap().updateMapItem(item[0]);
        }
        else {
            if (log.isDebugEnabled())
                log.debug("Unable to find item : "+oldKey);
            rc = ResultCode.FAILED;
        }

        return rc;
    }

    /**
     * Starts a new processing pass, forgetting the items seen so far if tracking is on.
     *
     * @return ResultCode
     */
    public ResultCode beginPass()
    {
        // With tracking off, the pass counter never advances and the seen set is never touched.
        if (this.tracking) {
            // Clearing plus incrementing the pass means entries from an earlier pass cannot be
            // mistaken for the current one.
            seenItems.clear();
            passCount++;
            if (log.isDebugEnabled())
                log.debug("Beginning processing pass "+passCount);
        }
        return ResultCode.OK;
    }
    
    /**
     * This returns an iterator for the map.
     *
     * @return iterator
     */
    public Iterator getItemIterator()
    {
        return session.getSyncMap().getItemIterator();
    }

    /**
     * Gets the latest change id of the map.
     *
     * @param changeId  the latest change id
     *
     * @return ResultCode
     */
    public ResultCode getLatestChangeId(int[] changeId)
    {
        changeId[0] = session.getSyncMap().getLatestChangeId();
        return ResultCode.OK;
    }
    
    /**
     * This is used to determine if passed item ID was marked as seen for the current pass.
     *
     * @param itemId  the message id
     *
     * @return true if seen or false otherwise
     */
    public boolean isSeenInPass(int itemId)
    {
        Integer val;

       if (this.tracking) {
            // An item counts as seen only if its stored pass number equals the current pass; for
            // example, stored 3 with current pass 4 returns false.
            if ((val = (Integer)this.seenItems.get(new Integer(itemId))) != null)
                return (val.intValue() == this.passCount);
        }
        return false;
    }
    
    /**
     * Saves the account's data-store count for the sync map.
     *
     * @param dataStoreCount  the count to store
     *
     * @return the resultcode of the save.
     */
    public ResultCode saveDataStoreCount(int dataStoreCount)
    {
        return session.getSyncMap().saveDataStoreCount(dataStoreCount);
    }

    /**
     * This is used to get the total number of items in the map.
     *
     * @return total items in the map.
     */
    public int getItemCount()
    {
        return session.getSyncMap().getItemCount();
    }

    /*
     * @param itemId  the itemid to use 
     */
    void markSeen(int itemId)
    {
        // A repeated ID overwrites its entry, so the map holds only the last pass the item was
        // seen in.
        if (this.tracking)
            this.seenItems.put(new Integer(itemId), new Integer(passCount));
    }
    
    //Internal helpers
    protected ResultCode addItemInternal(boolean local, int lid, int itemId, SyncMessage key, SyncTransport changeKey, short dataType, short remoteChangeCount, boolean remote)
    {
        // The item is marked seen before any lookup, so it counts as seen even when the add fails.
        markSeen(itemId);

        //Get the item data for the ID being used in case this is an override or just coming up a second time
        boolean inMap = false;
        SyncMapItem item = getSyncMapItem(itemId);
        if (item != null)
        {
            // An existing item is updated rather than added again, so an add can arrive a second
            // time or override an earlier one.
            inMap = true;
            
            //Warn if the item is already flagged as added
            if (item.isAddFlagged())
                log.warn("Warning, calling _itemAdded for an item("+itemId+") already in the sync map");
        }
        
        //If no item info is saved yet then create a new one using all fields except the change key
        if (item == null)
            item = new SyncMapItem(lid, itemId, key, null, dataType);
        else if (local)
            item.incrementLocalChangeCount();

        //Add a pending change or update the item data
        if (local && localChangesEnabled)
        {
            //Create a pending item with the items data
            SyncMapItem pendingItem = new SyncMapItem(lid, itemId, key, changeKey, dataType);
            // Flag 1 marks an add; isAddFlagged tests it on the latest item in the chain.
            pendingItem.addFlags((short) 1);
            // This branch is reached only when local is true, so the condition here holds only
            // when remote is true.
            if (!local || remote)
                pendingItem.addFlags((short) 32);

            // The pending add goes to the end of the chain, after any changes already queued.
            item.addPendingChange(pendingItem);
        }
        else
        {
            //Just check to make sure we don't have anything pending, if we do we have a problem
            if (item.hasPendingChange())
                log.warn("WARNING: Processing a sync map item add for something that shouldn't have had local pending changes but did.  This could result in a duplicate item and shouldn't ever really happen.");

            //Update the saved data
            item.setLocalId(lid);
            item.setNativeKey(key);
            item.setChangeKey(changeKey);
            // A local add with local changes disabled also lands here and resets the remote change
            // count to 0.
            item.setRemoteChangeCount(remoteChangeCount);

            item.addFlags((short) 1);
            if (remote)
                item.addFlags((short) 32);
        }
        
        //Figure out what to do with the map now
        ResultCode rc = ResultCode.OK;
        // addMapItem only for items the map lacked, otherwise updateMapItem, so an entry is never
        // inserted twice.
        if (!inMap)
            rc = session.getSyncMap().addMapItem(item);
        else
            rc = session.getSyncMap().updateMapItem(item);
        
        return rc;
    }
    
    /**
     *
     * @param local  local or remote update.
     * @param lid lid on LM
     * @param itemId  the message id
     * @param key the native key
     * @param changeKey the change key
     * @param dirty  forces the update even if nothing else changed
     * @param remote  whether the change is treated as remote
     * @param remoteChangeCount change count on server
     *
     * @return the resultcode
     */
    protected ResultCode updateItemInternal(boolean local, int lid, int itemId, SyncMessage key, SyncTransport changeKey, boolean dirty, boolean remote, short remoteChangeCount)
    {
        markSeen(itemId);
        
        //Get the item data for the data being provided
        SyncMapItem item = getSyncMapItem(itemId);
        ResultCode rc = ResultCode.OK;
        if (item == null)
            rc = ResultCode.FAILED;
        else
        {
            // This snapshot omits the pending chain, so sameAs below compares only the base
            // fields.
            SyncMapItem oldItem = (SyncMapItem)item.clone();
            
            //Figure out what we've got
            if (lid != item.getLocalId() ||
                    (changeKey == null || !changeKey.isCompatibleWith(item.getLatestChangeKey())) ||
                    (!local && remoteChangeCount != item.getRemoteChangeCount()) ||
                    dirty)
            {
                // A remote-flagged change touches neither count: no local increment and no remote
                // count update.
                if (!remote)
                {
                    if (local)
                    {
                        item.incrementLocalChangeCount();
                        if (log.isDebugEnabled())
                        {
                            log.debug("Change is local, new SyncTransport="+changeKey+", Latest change key in mapItem="+item.getLatestChangeKey()+ " new local change count="+item.getLocalChangeCount() );
                            SyncMapItem smi = item;
                            String keysInList = "";
                            // Walks the whole pending chain only to log each entry's change key.
                            while (smi != null)
                            {
                                keysInList = keysInList + smi.getChangeKey()+"," ;
                                smi = smi.nextChange;
                            }
                            if (keysInList.length() > 0)
                                log.debug("All change keys:"+keysInList);
                        }
                    }
                    else
                        item.setRemoteChangeCount(remoteChangeCount);
                }
                
                //Always take this branch for local changes
                if (((local && !remote) || item.hasPendingChange()) && localChangesEnabled)
                {
                    // Null key and change key arguments fall back to the item's current values, so
                    // the pending entry always carries both where the item has them.
                    if (key == null)
                        key = item.getNativeKey();
                    if (changeKey == null)
                        changeKey = item.getChangeKey();
                    
                    SyncMapItem pendingItem = new SyncMapItem(lid, itemId, key, changeKey, item.getDataType());
                    pendingItem.setLocalChangeCount(item.getLocalChangeCount());
                    pendingItem.setRemoteChangeCount(item.getRemoteChangeCount());
                    // The pending entry inherits the latest flags plus 2 (update), so add or
                    // delete state already queued carries forward.
                    pendingItem.addFlags((short)(item.getLatestItem().getFlags()|2));
                    // Remote changes clear flag 16, the conflict bit tested by isConflictFlagged.
                    if (!local || remote)
                        pendingItem.removeFlags((short) 16);

                    item.addPendingChange(pendingItem);
                }
                else
                {
                    //Update the saved data
                    item.setLocalId(lid);
                    // Null arguments leave the stored native key and change key unchanged.
                    if (key != null)
                        item.setNativeKey(key);
                    if (changeKey != null)
                        item.setChangeKey(changeKey);

                    item.addFlags((short) 2);
                    if (!local || remote)
                        item.removeFlags((short) 16);
                }
            }
            
            // If the item is the same as the old mapItem - just eat it.
            if (item.sameAs(oldItem))
            {
                if (log.isDebugEnabled())
                    log.debug("skipping update for syncItem "+item.getItemId());
            }
            else
                rc = session.getSyncMap().updateMapItem(item);
        }
        
        return rc;
    }
    
    /**
     *
     * @param local is it coming from local LMDB or sync engine.
     * @param itemId message id for the message.
     * @param remoteChangeCount change count on server
     *
     * @return resultcode
     */
    protected ResultCode deleteInternal(boolean local, int itemId, short remoteChangeCount)
    {
        // The item is marked seen even when it is not found and the delete fails.
        markSeen(itemId);
        
        SyncMapItem item = getSyncMapItem(itemId);
        ResultCode rc = ResultCode.OK;
        if (item == null)
            rc = ResultCode.FAILED;
        else
        {
            if (local)
                item.incrementLocalChangeCount();
            else
                item.setRemoteChangeCount(remoteChangeCount);
            
            // A remote delete is queued rather than applied when something is already pending,
            // keeping it in order behind earlier changes.
            if ((local || item.hasPendingChange()) && localChangesEnabled)
            {
                //Create a pending item with deleted data
                SyncMapItem pendingItem = new SyncMapItem(item.getLocalId(), itemId, item.getNativeKey(), null, item.getDataType());
                pendingItem.setLocalChangeCount(item.getLocalChangeCount());
                pendingItem.setRemoteChangeCount(item.getRemoteChangeCount());
                // Flag 4 marks a delete on top of the inherited latest flags; the pending delete
                // carries no change key.
                pendingItem.addFlags((short)(item.getLatestItem().getFlags()|4));
                
                //Queue the new delete
                item.addPendingChange(pendingItem);
            }
            else
            {
                //Just update the map to have a deleted item
                item.setChangeKey(null);
                item.addFlags((short) 4);
                
                //Just dump out of the function if we fail hard here, otherwise just do the update
                rc = session.getSyncMap().updateMapItem(item);
                if (ResultCode.failed(rc))
                    return rc;
            }
            
            rc = session.getSyncMap().updateMapItem(item);
        }
        
        return rc;
    }
    
    /**
     *
     * @param local is it coming from local LMDB or sync engine.
     * @param itemId message id for the message.
     * @param remoteChangeCount  change count on server
     * @param remote  whether the change is treated as remote
     *
     * @return resultcode
     */
    protected ResultCode deleteInternalFlagged(boolean local, int itemId, short remoteChangeCount, boolean remote)
    {
        markSeen(itemId);
        
        SyncMapItem item = getSyncMapItem(itemId);
        ResultCode rc = ResultCode.OK;
        if (item == null)
            rc = ResultCode.FAILED;
        else
        {
            if (local)
                item.incrementLocalChangeCount();
            else
                item.setRemoteChangeCount(remoteChangeCount);
            
            // Unlike deleteInternal, a local delete flagged remote is applied directly unless
            // something is already pending.
            if (((local && !remote) || item.hasPendingChange()) && localChangesEnabled)
            {
                //Create a pending item without a change key
                SyncMapItem pendingItem = new SyncMapItem(item.getLocalId(), itemId, item.getNativeKey(), null, item.getDataType());
                pendingItem.setLocalChangeCount(item.getLocalChangeCount());
                pendingItem.setRemoteChangeCount(item.getRemoteChangeCount());
                // This delete sets flag 16 (conflict) instead of 4 and clears flag 32 (resolved).
                pendingItem.addFlags((short)(item.getLatestItem().getFlags()|16));
                pendingItem.removeFlags((short) 32);
                
                item.addPendingChange(pendingItem);
            }
            else
            {
                item.setChangeKey(null);
                item.addFlags((short) 16);
                // The direct path clears flag 32 just as the pending one does, so the item never
                // stays resolved after this delete.
                item.removeFlags((short) 32);
            }
            
            rc = session.getSyncMap().updateMapItem(item);
        }
        
        return rc;
    }

}

package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.collection.ResultCode;
import java.io.Serializable;

/**
 * An item in the sync map list.  Pending changes of the item are kept as a singly linked
 * list through nextChange.
 */

public class SyncMapItem implements Serializable
{
    private static final AppLogger log =
        AppLogger.getLogger("com.pelvitec.sync.Z7SyncMapItem");
    protected short localChangeCount = 0;
    protected short remoteChangeCount = 0;

    // The light id of the item.
    protected int localId;

    // The item id used to uniquely identify an item.
    protected int itemId;

    // The native key used to identify an item.
    protected SyncMessage nativeKey;
    
    // changeKey -  The native changeKey
    protected SyncTransport changeKey;
    
    // Data type of the item.
    protected short dataType;
    
    // flags - A set of flags that define the attributes of the item
    protected short flags;
    
    // a single linked list referencing the pending change(s)
    SyncMapItem nextChange;

    // dirtyFlags - Flags telling which values have been changed
    private byte dirtyFlags = 0;

    /**
     * Public constructor
     *
     * @param lid idfor the light item.
     * @param itemId param item id.
     * @param nativeKey Native Key
     * @param changeKy change key for the map item.
     * @param dataType datatype such as contact, folder, etc
     */
    public SyncMapItem(int lid, int itemId, SyncMessage nativeKey, SyncTransport changeKy,
        short dataType)
    {
        this.localId = lid;
        this.itemId = itemId;
        this.nativeKey = nativeKey;
        this.changeKey = changeKy;
        this.dataType = dataType;
        this.localChangeCount = 0;
        this.remoteChangeCount = 0;
        this.flags = 0;
        this.nextChange = null;
    }

    /**
     * Public constructor
     *
     * @param lid id for light item.
     * @param itemId param item id.
     * @param nativeKey Native Key
     * @param changeKy change key for the map item.
     * @param dataType datatype such as contact, folder, etc
     * @param lcc LocalChange count
     * @param rcc remoteChange count
     * @param flags flags of various sorts.
     */
    public SyncMapItem(int lid, int itemId, SyncMessage nativeKey, SyncTransport changeKy,
        short dataType, short lcc, short rcc, short flags)
    {
        this.localId = lid;
        this.itemId = itemId;
        this.nativeKey = nativeKey;
        this.changeKey = changeKy;
        this.dataType = dataType;
        this.localChangeCount = lcc;
        this.remoteChangeCount = rcc;
        this.flags = flags;
        this.nextChange = null;
    }

    /* Copies the values of this item without its pending changes.
     *
     * @returns Object cloned item.
     */
    @Override
    public Object clone()
    {
        // The copy shares the key objects and leaves nextChange null, so pending changes are not
        // cloned.
        SyncMapItem clone = new SyncMapItem(this.localId, this.itemId, this.nativeKey,
            this.changeKey, this.dataType, this.localChangeCount, this.remoteChangeCount,
            this.flags);

        return clone;
    }

    /*
     * Checks the values equality, null safe.
     *
     * @param val1 object 1
     * @param val2 object 2
     * true if values are equal, false otherwise.
     */
    private boolean valuesEqual(Object val1, Object val2)
    {
        if (val1 == val2)
        {
            return true;
        }

        if (val1 == null || val2 == null)
        {
            return false;
        }

        return val1.equals(val2);
    }

    /**
     * Check the passed item's values against this item.
     *
     * @param item map item.
     * @return true if they are the same, false otherwise.
     */
    public boolean sameAs(SyncMapItem item)
    {
        // first check the params
        if (item == null)
        {
            return false;
        }

        // sameAs compares only this item's fields, never the pending chain.
        if (this.localId == item.getLocalId() && this.itemId == item.getItemId()&&
                valuesEqual(this.nativeKey, item.getNativeKey()) &&
                this.dataType == item.getDataType() &&
                this.localChangeCount == item.getLocalChangeCount() &&
                this.remoteChangeCount == item.getRemoteChangeCount() &&
                valuesEqual(this.changeKey, item.getChangeKey()) &&
                this.flags == item.getFlags())
        {
            return true;
        }

        return false;
    }

    /**
     * Getter for the localId.
     *
     * @return localId id for light item.
     */
    public int getLocalId()
    {
        return localId;
    }

    /**
     * Setter for the localId.
     *
     * @param lid local light id for item.
     */
    public void setLocalId(int lid)
    {
        if (lid != localId)
        {
            // dirtyFlags bits: 1 native key, 2 change key, 4 local id, 16 local count, 32 remote
            // count, 64 flags.
            markDirty((byte) 4);
        }

        localId = lid;
    }

    /**
     * Getter for item id, which is used to uniquely identify
     * an item.
     *
     * @return itemId idfor item id.
     */
    public int getItemId()
    {
        return itemId;
    }
    
    /**
     * Getter for Native Key.
     *
     * @return SyncMessage for item.
     */
    public SyncMessage getNativeKey()
    {
        return nativeKey;
    }

    /**
     * Setter for SyncMessage, also applied to the pending changes.
     *
     * @param key nativekey
     */
    public void setNativeKey(SyncMessage key)
    {
        // A key that matches the current one changes nothing; a null key clears a non-null one.
        if ((key != null && !key.matches(this.nativeKey)) ||
                (key == null && this.nativeKey != null))
        {
            if (log.isInfoEnabled())
            {
                log.info("Native Id has changed, old Native Id " +
                    this.nativeKey + ",new Native Id " + key + ",lc " +
                        this.localChangeCount + ",rc" + this.remoteChangeCount +
                        ",datatype " + this.dataType);
            }

            this.markDirty((byte) 1);
            nativeKey = key;

            // set the key on pending changes as well
            if (nextChange != null)
            {
                // The call recurses down the chain, so every pending entry gets the new key.
                nextChange.setNativeKey(key);
            }
        }
    }

    /**
     * Getter for the type of the item.
     *
     * @return short datatype of the item.
     */
    public short getDataType()
    {
        return dataType;
    }

    /**
     * Increment the LocalChangeCount and return the new value.
     *
     * @return the incremented local change count.
     */
    public short incrementLocalChangeCount()
    {
        markDirty((byte) 16);
        // The count is a short, so it wraps to negative after 32767 increments.
        return ++localChangeCount;
    }

    /**
     * Getter for the localChangeCount.
     *
     * @return local change count.
     */
    public short getLocalChangeCount()
    {
        return localChangeCount;
    }

    /**
     * Setter for localChangeCount.
     *
     * @param count change count.
     */
    public void setLocalChangeCount(short count)
    {
        if (count != localChangeCount)
        {
            markDirty((byte) 16);
        }

        localChangeCount = count;
    }

    /**
     * Getter for the remote change count.
     *
     * @return remote change count.
     */
    public short getRemoteChangeCount()
    {
        return remoteChangeCount;
    }

    /**
     * Setter for the remote change count.
     *
     * @param count remote change count.
     */
    public void setRemoteChangeCount(short count)
    {
        if (count != remoteChangeCount)
        {
            markDirty((byte) 32);
        }

        remoteChangeCount = count;
    }

    /**
     * Getter for the changeKey.
     *
     * @return items change key.
     */
    public SyncTransport getChangeKey()
    {
        return changeKey;
    }

    /**
     * Getter for the change key of the latest item in the chain.
     *
     * @return Change key.
     */
    public SyncTransport getLatestChangeKey()
    {
        return getLatestItem().changeKey;
    }

    /**
     * Setter for changeKey.
     *
     * @param nativeKey1 the change key
     */
    public void setChangeKey(SyncTransport nativeKey1)
    {
        // A compatible change key is stored without marking the change key dirty; only an
        // incompatible or cleared key marks it.
        if (((nativeKey1 != null) && (!nativeKey1.isCompatibleWith(changeKey))) ||
                ((nativeKey1 == null) && (changeKey != null)))
        {
            this.markDirty((byte) 2);
        }

        changeKey = nativeKey1;
    }

    /**
     * Getter for the flags.
     *
     * @return flags for the item.
     */
    public short getFlags()
    {
        return flags;
    }

    /**
     * Add flags to the item.
     *
     * @param f short flags to add.
     */
    public void addFlags(short f)
    {
        // Dirty is marked even when the flags do not actually change.
        markDirty((byte) 64);
        flags |= f;
    }

    /**
     * Remove flags from the item.
     *
     * @param f short set of flags to remove.
     */
    public void removeFlags(short f)
    {
        markDirty((byte) 64);
        flags &= ~f;
    }

    /**
     * Returns true if the latest item has the add flag set.
     *
     * @return true if flagged as added.
     */
    public boolean isAddFlagged()
    {
        // The flag predicates read the latest item in the chain, so a queued change determines the
        // state.
        return ((this.getLatestItem().flags & 1) != 0);
    }

    /**
     * Returns true if the latest item has the delete flag set.
     *
     * @return true if flagged as deleted.
     */
    public boolean isDeleteFlagged()
    {
        return ((getLatestItem().flags & 4) != 0);
    }

    /**
     * Returns true if the latest item has the conflict flag set.
     *
     * @return true if item is in conflict.
     */
    public boolean isPruneFlagged()
    {
        return ((getLatestItem().flags & 8) != 0);
    }

    public boolean isConflictFlagged()
    {
        return ((getLatestItem().flags & 0x10) != 0);
    }

    /**
     * Returns true if the item is flagged as deleted or in conflict.
     *
     * @return true if deleted or conflict flagged.
     */
    public boolean isLocallyChanged()
    {
        return isDeleteFlagged() || isConflictFlagged();
    }

    /**
     * Returns true if the latest item has the resolved flag set.
     *
     * @return true if flagged as resolved.
     */
    public boolean isResolvedFlagged()
    {
        return ((getLatestItem().flags & 0x20) != 0);
    }

    /**
     * Returns true if the item has a pending change.
     *
     * @return true if there is a pending item.
     */
    public boolean hasPendingChange()
    {
        return (nextChange != null);
    }

    /**
     * Appends a pending change to the end of the pending chain.
     *
     * @param item the item to be added to the pending list.
     *
     * @return result HR.
     */
    public ResultCode addPendingChange(SyncMapItem item)
    {
        // Null is rejected with an exception rather than a failure code.
        if (item == null)
        {
            throw new NullPointerException("changeItem cannot be null");
        }

        // Remember, it is a single-linked list.
        getLatestItem().nextChange = item;
        return ResultCode.OK;
    }

    /**
     * Completes the passed pending change, taking over its change key, flags and local id.
     *
     * @param item the completed pending item.
     *
     * @return result HR.
     */
    public ResultCode completeWith(SyncMapItem item)
    {
        setChangeKey(item.changeKey);
        // Flags are replaced, not merged, with the completed item's flags.
        flags = 0;
        addFlags(item.flags);
        setLocalId(item.localId);
        SyncMapItem pending;

        //Remember the current pending item and the completed item unless it is the current one
        SyncMapItem current = nextChange;
        // The completed item is unlinked separately only when it is not the first pending entry.
        if (item != nextChange)
        {
            pending = item;
        }
        else
        {
            pending = null;
        }

        //Continue with the pending item following the completed one
        nextChange = item.nextChange;

        //Unlink the remaining items
        if (item != this)
        {
            item.nextChange = null;
        }
        if (current != null)
        {
            current.nextChange = null;
        }
        if (pending != null)
        {
            pending.nextChange = null;
        }

        return ResultCode.OK;
    }

    /**
     * Walks down the chain and returns the last item in it, this item if there
     * are no pending changes.  Never null.
     *
     * @return latest item, or a pending.
     */
    public SyncMapItem getLatestItem()
    {
        SyncMapItem last;

        for (last = this; last.nextChange != null; last = last.nextChange)
        {
            // do nothing
        }

        return last;
    }

    /**
     * Completes the pending changes up to the passed change counts.
     *
     * @param localChangeCountToComplete  local change count to complete.
     * @param remoteChangeCountToComplete remote change count to complete.
     * @param forceComplete  forced completion?
     * @return ResultCode return code
     */
    protected ResultCode completePendingChange(short localChangeCountToComplete,
        short remoteChangeCountToComplete, boolean forceComplete)
    {
        ResultCode rc = ResultCode.OK;

        //Just return if there's nothing pending
        SyncMapItem pending = nextChange;
        // Completing with nothing pending returns FAILED and changes nothing.
        if (pending == null)
        {
            //Since we got called to complete the pending change when there is no pending change something is wrong
            log.trace(
                "pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
            rc = ResultCode.FAILED;
        }
        else if ((pending.getLocalChangeCount() > localChangeCountToComplete) ||
                (pending.getRemoteChangeCount() > remoteChangeCountToComplete))
        {
            //If we got called to complete the pending change and the passed change counts are older than a pending ID something is wrong
            log.warn("Warning, pendingChangeComplete - (lcc: " +
                pending.getLocalChangeCount() + ", rcc: " +
                    pending.getRemoteChangeCount() +
                    ") is older than first list entry (lcc: %ld, rcc: %ld) so nothing to complete, ignoring completion request");
            rc = ResultCode.FAILED;
        }
        else
        {
            short itemLocalChangeCount = pending.getLocalChangeCount();
            SyncMapItem lastItem = this;
            SyncMapItem current;
            boolean done = false;

            while (!done)
            {
                //Leave the loop when we can't find anything that's ready to complete or when forcing a particular change
                if ((pending == null) ||
                        ((itemLocalChangeCount <= localChangeCountToComplete) &&
                        (pending.getLocalChangeCount() > localChangeCountToComplete)))
                {
                    if (!forceComplete)
                    {
                        // The last entry at or below the requested counts is merged into this item
                        // via completeWith.
                        completeWith(lastItem);
                        rc = ResultCode.OK;
                        break;
                    }

                    //Since we're explictly forcing particular change we want to not loop anymore
                    done = true;
                }

                //This entry is being completed so forget it unless it's the first change
                if (lastItem != this)
                {
                    lastItem.nextChange = null;
                    lastItem = null;
                }

                //Move ahead in the list to the next entry(s)
                nextChange = pending;

                //If done is set we're leaving the loop so that we can wrap up the completed change(s)
                if (done)
                {
                    // A forced completion leaves the entries from the stop point onward and
                    // returns FAILED if it ran off the end of the chain.
                    if (pending != null)
                    {
                        rc = ResultCode.OK;
                    }
                    else
                    {
                        rc = ResultCode.FAILED;
                    }

                    break;
                }

                //Update the last entry and the item to be looked at next
                itemLocalChangeCount = pending.getLocalChangeCount();
                current = pending;
                lastItem = pending;
                pending = current.nextChange;
            }
        }

        return rc;
    }

    /**
     * Completes the pending changes up to the passed change counts.
     *
     * @param localChangeCountToComplete  local change count to complete.
     * @param remoteChangeCountToComplete remote change count to complete.
     * @return ResultCode return code
     */
    public ResultCode completeChange(short localChangeCountToComplete,
        short remoteChangeCountToComplete)
    {
        return completePendingChange(localChangeCountToComplete,
            remoteChangeCountToComplete, false);
    }

    /**
     * Forces completion of the pending changes up to the passed change counts.
     *
     * @param localChangeCountToComplete  local change count to complete.
     * @param remoteChangeCountToComplete remote change count to complete.
     * @return ResultCode return code
     */
    public ResultCode completeChangeForced(short localChangeCountToComplete,
        short remoteChangeCountToComplete)
    {
        return completePendingChange(localChangeCountToComplete,
            remoteChangeCountToComplete, true);
    }

    /**
     * Clear all the pending changes of the item.
     *
     * @return ResultCode
     */
    public ResultCode clearPendingChanges()
    {
        // All pending changes are dropped without being applied to this item.
        nextChange = null;

        return ResultCode.OK;
    }

    //Local helper method
    private void markDirty(byte dirtyFlag)
    {
        dirtyFlags |= dirtyFlag;
    }
}

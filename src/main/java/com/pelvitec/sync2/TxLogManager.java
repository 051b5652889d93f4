/*
 * Keeps per-data-type transaction logs of sync changes in a caller-supplied map under the key
 * "tx_logs", or in a fresh HashMap when none is given. Each log is an ArrayList of IntArrayMap
 * entries that hold a state number and a SyncItem; toString labels states 0 to 3 as none, pending,
 * send pending and error. A new change is merged through the EntryFilter with an earlier change
 * for the same item id and put back at that change's position, so log order follows first arrival.
 * Lookups, state updates and removals scan the list and match entries by item id and change
 * counts.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide function over txLogs map.
 * Sync (external) store is carried out here.
 *
 */
public class TxLogManager
{
    private static final AppLogger LOG = AppLogger.getLogger("com.pelvitec.sync.Z7LogChangeMerger");
    private Map store;
    private EntryFilter syncStore;
    
    /**
     * Map from data type to its change list; it is the same object stored under "tx_logs", so
     * changes to it are visible through the store map.
     */
    private IntArrayMap txLogs;
    
    public TxLogManager(Map txStore, EntryFilter filter)
    {
        syncStore = filter;
        if (txStore != null)
        {
            store = txStore;
        } else
        {
            store = new HashMap();
        }
        
        // An existing "tx_logs" value is reused, so passing in a store again restores its earlier
        // logs; that value must be an IntArrayMap or the cast fails.
        txLogs = (IntArrayMap) store.get("tx_logs");

        if (txLogs == null)
        {
            txLogs = new IntArrayMap();
            store.put("tx_logs", txLogs);
        }
    }
    
    /**
     * poi quando aggiungiamo una modifica andiamo a vedere se esiste una modifica al SyncItem per lo stesso
     * SyncItemIdentifier (cioè in definitiva stessa email) non ancora spedita.
     * 
     * eseguiamo il merge di questa modifica e di quella nuova (in store)
     * e cancelliamo la vecchia dal txlog e mettiamo quella nuova nel txlog.
     */
   
    public ResultCode addChange(short dataType, SyncItem change)
    {
        // One-slot array handed to the filter so it can place the change to log in slot 0; it
        // starts out holding the new change itself.
        SyncItem[] changes = new SyncItem[1];

        changes[0] = change;

        ArrayList dataTypeChanges = getChangeLog(dataType);
        
        int[] index = {-1};
        // index receives the position of the first pending (state 1) entry with the same item id;
        // hasDuplicate is true only when two or more such entries exist.
        final boolean hasDuplicate = hasDuplicate(dataTypeChanges, change, index);

        boolean isOver = false;
        // With exactly one pending entry for the item, the filter decides whether to merge. If it
        // accepts, the old entry is removed and the result takes its place; otherwise the new
        // change is appended and the old one stays.
        if (!hasDuplicate && index[0] != -1)
        {    
    		// no duplicates, we can merge with prev change!
    		final SyncItem oldChangeRemove = (SyncItem) ((IntArrayMap) dataTypeChanges.get(
    					index[0])).get2(ResultCodes.CHANGE);
    			
    		if (syncStore.accept(dataType, oldChangeRemove, change, changes, false))
    		{
    		    // remove previous change (the list automatically shifts to the left all the subsequent items
    		    dataTypeChanges.remove(index[0]);
    		    isOver = true;
    		}
        }
        else
        {
    		// merge with the first change of the same item that is in state 3
            for (int i = 0, n = dataTypeChanges.size(); i < n; i ++)
            {
                IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);

                // This branch is reached when the item has no pending entry or more than one. Only
                // state-3 entries are considered here, and the filter's boolean result is ignored
                // because the old entry is replaced either way.
                if (3 == logItem.getInt(
                    ResultCodes.CHANGE_STATE, 0))
                {
                    final SyncItem chkitem = (SyncItem) logItem.get2(ResultCodes.CHANGE);

                    if (change.getId() == chkitem.getId())
                    {   
                		syncStore.accept(dataType, chkitem, change, changes, true);
                		index[0] = i;	// remove the one at index
                        dataTypeChanges.remove(index[0]);
                        isOver = true;
                        break;
                    }
                }
            }
        }

        // If slot 0 ends up null, nothing is added, but the list is still stored and save still
        // runs.
        if (changes[0] != null)
        {
            IntArrayMap changeItem = new IntArrayMap();
            changeItem.put(ResultCodes.CHANGE_STATE, new Integer(1));
            changeItem.put(ResultCodes.CHANGE, changes[0]);

            // if we've merged we've remove the one at index[0]
            // so we'll put it on the same position to keep changes order
            if (isOver)
            {
                // Example: with entries A, B(old), C and the old entry at index 1, removal leaves
                // A, C and this insert gives A, B(merged), C.
                dataTypeChanges.add(index[0], changeItem);
            } else {
                dataTypeChanges.add(changeItem);
            }
        }
        else
        {
            AppLogger.error("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
        }
        
        // This put is needed because getChangeLog returns a new, unstored list when the data type
        // has no log yet.
        txLogs.put((int) dataType, dataTypeChanges);

        return save();
    }
    
    /**
     * Legge il txLogs mappato con il dataType.
     */
    
    public ArrayList getChangeLog(short dataType)
    {
        // A data type with no log gets a fresh empty list that is not put into txLogs, so edits to
        // it are kept only if the caller stores it, as addChange does.
        ArrayList dataTypeChanges = (ArrayList) txLogs.get2(dataType);

        if (dataTypeChanges == null)
        {
            dataTypeChanges = new ArrayList();
        }

        return dataTypeChanges;
    }

    /**
     * Returns the change log of the data type.
     */
    
    public List getLog2(short dataType)
    {
    	return getChangeLog(dataType);
    }
   
    
    public ResultCode clearLogs()
    {
        txLogs.clear();
        return save();
    }
    
    private boolean hasDuplicate(final List dataTypeChanges, final SyncItem change, int[] index)
    {
        /*
         * Stores the index of the first pending change of the same item;
         * returns true when more than one such change exists.
         */
        int nFound = 0;
        
        index[0] = -1;
        
        // The scan stops after a second match, because only whether there is more than one
        // matters.
        for (int i = 0, n = dataTypeChanges.size(); i < n && nFound <= 1; ++i)
        {
            IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);
            if (logItem.getInt(ResultCodes.CHANGE_STATE, 0) == 1/*SYNC_STATE_PENDING*/)
            {
                final SyncItem changeInLog = (SyncItem) logItem.get2(ResultCodes.CHANGE);
                if (change.getId() == changeInLog.getId())
                {
                    nFound++;
                    if (index[0] == -1)
                    {
                        index[0] = i;
                    }
                }
            }
        }
        
        return nFound > 1;
    }
    
    private boolean findMatchingChange(final List dataTypeChanges, final SyncItem change, int[] index, int startIndex)
    {
        index[0] = -1;

        // Entries in any state can match, but the id, the local change count and the remote change
        // count must all be equal; scanning starts at startIndex, and a start past the end finds
        // nothing.
        if (startIndex < dataTypeChanges.size())
        {
            for (int i = startIndex, n = dataTypeChanges.size(); i < n; ++i)
            {
                IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);
                final SyncItem chkitem = (SyncItem) logItem.get2(ResultCodes.CHANGE);

                if (change.getId() == chkitem.getId())
                {
                    if (change.getLocalChangeCount() == chkitem.getLocalChangeCount() &&
                        change.getRemoteChangeCount() == chkitem.getRemoteChangeCount())
                    {
                        index[0] = i;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the first matching entry at or after startIndex and saves; a NOT_FOUND result leaves
     * the log untouched.
     */
    public ResultCode removeChange(short dataType, SyncItem change, int startIndex)
    {
        int[] index = new int[] { -1 };
        final List dataTypeChanges = getChangeLog(dataType);

        if (findMatchingChange(dataTypeChanges, change, index, startIndex))
        {
            dataTypeChanges.remove(index[0]);
            return save();
        }

        return ResultCode.NOT_FOUND;
    }
    
    public ResultCode updateChangeState(short dataType, SyncItem change, int state, int startIndex)
    {
        int[] index = new int[] { -1 };
        final List dataTypeChanges = getChangeLog(dataType);
        
        if (findMatchingChange(dataTypeChanges, change, index, startIndex))
        {
            IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(index[0]);
            logItem.put(ResultCodes.CHANGE_STATE, new Integer(state));
            return save();
        }

        return ResultCode.NOT_FOUND;
    }
    
    /**
     * index[0] is an in-out cursor that advances with the scan. On a hit it holds the entry's
     * position (a start of 2 with a match at 4 leaves 4); on a miss it ends at the list size.
     * Calling again without advancing it returns the same entry.
     */
    public SyncItem findChange(short dataType, int state, int[] index)
    {
        final List dataTypeChanges = getChangeLog(dataType);
        
        if (index[0] < dataTypeChanges.size())
        {
            for (int i = index[0], n = dataTypeChanges.size(); i < n; ++i, ++index[0])
            {
                IntArrayMap log = (IntArrayMap) dataTypeChanges.get(i);
                if (state == log.getInt(ResultCodes.CHANGE_STATE, 0))
                {
                    final SyncItem change = (SyncItem) log.get2(ResultCodes.CHANGE);
                    return change;
                }
            }
        }
        return null;
    }

    public boolean hasChangeWithState(short dataType, int state)
    {
        boolean bFound = false;
        final List dataTypeChanges = getChangeLog(dataType);
        
        for (int i = 0, n = dataTypeChanges.size(); i < n; ++i)
        {
            IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);
            if (state == logItem.getInt(ResultCodes.CHANGE_STATE, 0))
            {
                bFound = true;
                break;
            }	
        }
        
        return bFound;
    }

    public int countChanges(short dataType, int state)
    {
        int nCount = 0;
        final List dataTypeChanges = getChangeLog(dataType);
        
        for (int i = 0, n = dataTypeChanges.size(); i < n; ++i)
        {
            IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);
            if (state == logItem.getInt(ResultCodes.CHANGE_STATE, 0))
            {
                nCount += 1;
            }	
        }
        
        return nCount;
    }

    /**
     * Moves every state-2 entry back to state 1 in place and reports whether any entry moved; it
     * does not call save.
     */
    public boolean requeueSendPending(short dataType)
    {
    	boolean requeued = false;
        final List dataTypeChanges = getChangeLog(dataType);
        
        for (int i = 0, n = dataTypeChanges.size(); i < n; ++i)
        {
            IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);
            if (2 == logItem.getInt(ResultCodes.CHANGE_STATE, 0))
            {
                logItem.put(ResultCodes.CHANGE_STATE, new Integer(1));
                requeued = true;
            }
        }
        
        return requeued;
	}

    /**
     * Marks every change of the given item as pending again and sets its remote change count.
     * @param dataType
     * @param idFromack	id of the item to update
     * @param remoteChangeCount new remote change count
     */
    
    public void updateChange(short dataType, int idFromack, short remoteChangeCount)
    {
        // Resets every entry with the given id to state 1, whatever its current state, and sets
        // the remote change count on the logged SyncItem object itself; save is not called.
        final List dataTypeChanges = getChangeLog(dataType);
        
        for (int i = 0, n = dataTypeChanges.size(); i < n; ++i)
        {
            IntArrayMap logItem = (IntArrayMap) dataTypeChanges.get(i);
            final SyncItem changeToUpdate = (SyncItem) logItem.get2(ResultCodes.CHANGE);
            
            if (idFromack == changeToUpdate.getId())
            {
                logItem.put(ResultCodes.CHANGE_STATE, new Integer(1));
                changeToUpdate.setRemoteChangeCount(remoteChangeCount);
            }
        }
    }
    
    @Override
    public String toString()
    {
        // Only data type 0 is reported.
        List log0 = getChangeLog((short) 0);
      
        return "<txlog" +
        	" m_txStore.size=" + store.size() +
        	" m_txLogs.size=" + txLogs.size() +
        	" getLog(0).size=" + (log0 != null ? log0.size() : 0) +
        	" getChangeCount(0, SYNC_STATE_NONE)=" + countChanges((short) 0, 0) +
        	" getChangeCount(0, SYNC_STATE_PENDING)=" + countChanges((short) 0, 1) +
        	" getChangeCount(0, SYNC_STATE_SEND_PENDING)=" + countChanges((short) 0, 2) +
        	" getChangeCount(0, SYNC_STATE_ERROR)=" + countChanges((short) 0, 3) +
        	"/>";
    }

    public ResultCode save()
    {
        // Puts the txLogs object back under "tx_logs" in the store map and always returns SUCCESS.
        store.put("tx_logs", txLogs);
        return ResultCode.SUCCESS;
    }
}

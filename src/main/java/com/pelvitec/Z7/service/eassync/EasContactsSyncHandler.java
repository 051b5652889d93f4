/*
 * Synchronizes contacts in both directions between a local change log and an EAS server folder.
 * buildSyncResponse walks the pending log entries and turns each add, change or delete into a
 * Contact that carries its server and client ids. It also records the ids of changes and deletions
 * in changedIds and deletedIds. When the server answers, handleSyncResult first settles those
 * outgoing items from their per-item statuses, then applies the server's own new, updated and
 * deleted contacts locally through openSession, and finally stores the folder's new sync key.
 * Because the two id sets carry state from building a request to handling its response, change and
 * delete entries are only pruned if buildSyncResponse ran before the matching handleSyncResult.
 */
package com.pelvitec.Z7.service.eassync;

import android.util.Log;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.keys.KeyStore;
import com.pelvitec.Z7.service.eas.sync.EventConverter;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.eas.model.BasicResponse;
import com.pelvitec.eas.model.ClientIdResponse;
import com.pelvitec.eas.model.Contact;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.StatusResponse;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemResult;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncObserver;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncService;
import com.pelvitec.sync2.SyncSession;
import com.pelvitec.sync2.TxLogManager;
import com.pelvitec.sync2.ValueItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class EasContactsSyncHandler extends EasSyncHandlerBase {
	private static final String TAG="EasContactsSyncContentHandler";
	
	/**
	 * Per-item status values from server responses, success and malformed; processResults treats
	 * malformed as final, so that entry is dropped from the log rather than kept for retry.
	 */
	private static final Integer STATUS_SUCCESS = Integer.valueOf(((int) 1));
	private static final Integer STATUS_MALFORMED = Integer.valueOf(((int) 6));
	
	// For the keys
	private KeyMapper idMapper;
	/**
	 * keyMapper holds the sync key for each folder server id; getSyncKey reads it and each
	 * response writes it. idMapper links server ids to local integer ids.
	 */
	private KeyStore keyMapper;
	
	// Temporary sets of the ids of changes and deletions used for removing change log entries
	private Set changedIds;
	/**
	 * Both sets are created by collectLocalChanges and set back to null by processResults once
	 * used; while a set is null, removeChangeLogEntries skips that update type.
	 */
	private Set deletedIds;
	
	public EasContactsSyncHandler(EasAccount easaccount, ClientCore clientcore, TaskScheduler taskscheduler, short type, SyncObserver syncobserver, SyncService syncservice, SyncSession syncsession, TxLogManager txlogmanager, boolean flag) {
		super(easaccount, clientcore, taskscheduler, type, syncobserver, syncservice, syncsession, txlogmanager, flag);
		// Both mappers come from the object returned by the account's sendPendingTransmissions()
		// and are kept for the handler's life.
		this.idMapper = easaccount.sendPendingTransmissions().getKeyStore();
		this.keyMapper = easaccount.sendPendingTransmissions().getSyncKeyMap();
	}
	/**
	 * Calls sendIfNeeded(true) and reports SUCCESS whatever that call does.
	 */
	@Override
	public ResultCode cancel() {
		sendIfNeeded(true);
		return ResultCode.SUCCESS;
	}

	/**
	 * Statuses for the items this side sent are handled first, so new server ids are mapped and
	 * log entries pruned before the server's changes are applied. Failures in applying server
	 * changes are only collected as text and logged; the new sync key is stored even when some of
	 * them failed.
	 */
	@Override
	protected void handleSyncResult(Folder folder, SyncResponse syncresponse) {
		processResults(syncresponse.getChanges());
		SyncContent synccontent = syncresponse.getContent();
		List list = new LinkedList();
		// Server-side changes are applied only when the response has content that reports changes.
		if (synccontent != null && synccontent.hasChanges()) {
			sendAdds(synccontent.getNewItems(), list);
			sendChanges(synccontent.getUpdatedItems(), list);
			sendDeletes(synccontent.getDeletedItems(), list);
		}
		if (list.size() > 0 && Z7Logger.isLoggable(Level.SEVERE))
		        Z7Logger.log(Level.SEVERE, TAG, "Failed to apply server changes:\n" + list);
		keyMapper.putKey(folder.getServerId(), syncresponse.getKey());
	}
	/**
	 * Handles the three status lists in order: adds are matched by client id, and changes and
	 * deletions by server id. Changes and deletions are then checked against changedIds and
	 * deletedIds, which were gathered when the request was built.
	 */
	private synchronized void processResults(SyncResponses results)
	    {
	        java.util.Iterator iterator = results.getAdds().iterator();
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            ClientIdResponse clientidresponse = (ClientIdResponse)iterator.next();
	            if(STATUS_SUCCESS.equals(clientidresponse.getStatus()))
	            {
	                // new Integer(String) parses the client id, which collectLocalChanges set from
	                // the local integer id, so "42" becomes 42; a non-numeric id would throw
	                // NumberFormatException.
	                Integer integer = new Integer(clientidresponse.getClientId());
	                // Only a successful add links the server id to the local id, and then the add
	                // entry (update type 1) for that id is removed.
	                idMapper.addMapping(clientidresponse.getServerId(), integer, null);
	                removeChangeLogEntry((short)1, integer.intValue());
	                Log.d(TAG, (new StringBuilder("Item (localId:'")).append(clientidresponse.getClientId()).append("'; serverId:'").append(clientidresponse.getServerId()).append("') added to server").toString());
	            } else
	            if(STATUS_MALFORMED.equals(clientidresponse.getStatus()))
	            {
	                // A malformed add is removed from the log without a mapping, so it is not
	                // resent; any other failure status leaves the add entry in place for the next
	                // sync.
	                removeChangeLogEntry((short)1, Integer.parseInt(clientidresponse.getClientId()));
	                Log.e(TAG, (new StringBuilder("Add failed for malformed item (localId:'")).append(clientidresponse.getClientId()).append("'").toString());
	            } else
	            if(Z7Logger.isLoggable(Level.SEVERE))
	                Z7Logger.log(Level.SEVERE, TAG, (new StringBuilder("Add failed for item (localId:'")).append(clientidresponse.getClientId()).append("'").toString());
	        } while(true);
	        // Local keys of changes that failed for a reason other than malformed; these are
	        // excluded from removal below.
	        Set set = new HashSet();
	        java.util.Iterator iterator1 = results.getChanges().iterator();
	        do
	        {
	            if(!iterator1.hasNext())
	                break;
	            BasicResponse basicresponse = (BasicResponse)iterator1.next();
	            if(!STATUS_SUCCESS.equals(basicresponse.getStatus()))
	            {
	                Log.e(TAG, (new StringBuilder("Change failed for item (serverId:'")).append(basicresponse.getServerId()).append("'").toString());
	                if(STATUS_MALFORMED.equals(basicresponse.getStatus()))
	                {
	                    Log.e(TAG, (new StringBuilder("Change failed for malformed item (serverId:'")).append(basicresponse.getServerId()).append("'").toString());
	                } else
	                {
	                    // Any other failure keeps the change in the log for a later retry.
	                    set.add(idMapper.getLocalKeyForServerKey(basicresponse.getServerId()));
	                }
	            } else
	            {
	                if(Z7Logger.isLoggable(Level.FINE))
	                    Z7Logger.log(Level.FINE, TAG, (new StringBuilder("Item (serverId:'")).append(basicresponse.getServerId()).append("') updated to server").toString());
	            }
	        } while(true);
	        // Change entries sent in this request are removed unless answered with a failure other
	        // than malformed; those stay in the log.
	        removeChangeLogEntries((short)2, changedIds, set);
	        // Cleared so the set serves one response only; until collectLocalChanges refills it,
	        // change entries are not pruned.
	        changedIds = null;
	        // Local keys of failed deletions, where any status but success counts as failure,
	        // malformed included. A success removes its key again, so if one local key is first
	        // answered with failure and later with success, the success wins.
	        Set set1 = new HashSet();
	        java.util.Iterator iterator2 = results.getDeletions().iterator();
	        do
	        {
	            if(!iterator2.hasNext())
	                break;
	            StatusResponse statusresponse = (StatusResponse)iterator2.next();
	            if(!STATUS_SUCCESS.equals(statusresponse.getStatus()))
	            {
	                Log.e(TAG, (new StringBuilder("Deletion failed for item (serverId:'")).append(statusresponse.getServerId()).append("'").toString());
	                set1.add(idMapper.getLocalKeyForServerKey(statusresponse.getServerId()));
	            } else
	            {
	                set1.remove(idMapper.getLocalKeyForServerKey(statusresponse.getServerId()));
	                if(Z7Logger.isLoggable(Level.FINE))
	                    Z7Logger.log(Level.FINE, TAG, (new StringBuilder("Item (serverId:'")).append(statusresponse.getServerId()).append("') deleted from server").toString());
	            }
	        } while(true);
	        // Successful delete entries are removed from the log, and removeChangeLogEntries also
	        // drops their id mapping.
	        removeChangeLogEntries((short)3, deletedIds, set1);
	        deletedIds = null;
	        getCredentials().save();
	    }
	
	/**
	 * Removes every entry whose update type matches and whose id is in set but not in set1; with
	 * set {5,7} and set1 {7}, only entry 5 of that type goes. It iterates an array snapshot, so
	 * removals do not disturb the loop, and it does nothing when set is null or empty.
	 */
	private void removeChangeLogEntries(short updateType, Set set, Set set1)
	    {
	        if(set != null && set.size() != 0)
	        {
	            IntArrayMap entries[] = (IntArrayMap[])(IntArrayMap[])getCredentials().getChangeLog((short)0).toArray(new IntArrayMap[0]);
	            for(int i = 0; i < entries.length; i++)
	            {
	                SyncItem nsyncitem = (SyncItem)entries[i].get2(ResultCodes.ITEM);
	                if(updateType == nsyncitem.getUpdateType() && set.contains(nsyncitem.getId()) && !set1.contains(nsyncitem.getId()))
	                {
	                    getCredentials().getChangeLog((short)0).remove(entries[i]);
	                    if(updateType == 3)
	                        idMapper.removeByLocalKey(Integer.valueOf(nsyncitem.getId()));
	                }
	            }
	
	        }
	    }
	
	 /**
	  * Removes at most one entry, the first in the snapshot with this id and update type; any
	  * duplicates stay.
	  */
	 private void removeChangeLogEntry(short updateType, int i)
	    {
	        IntArrayMap entries[] = (IntArrayMap[])(IntArrayMap[])getCredentials().getChangeLog((short)0).toArray(new IntArrayMap[0]);
	        for(int j = 0; j < entries.length; j++)
	        {
	            SyncItem nsyncitem = (SyncItem)entries[j].get2(ResultCodes.ITEM);
	            if(nsyncitem.getId() != i || nsyncitem.getUpdateType() != updateType)
	                continue;
	            getCredentials().getChangeLog((short)0).remove(entries[j]);
	            break;
	        }
	
	    }
	/**
	 * Applies server-new contacts locally. Each contact gets a local id from idMapper.resolveKey,
	 * is converted to wire data and goes to openSession as update type 1. A failure adds a text
	 * line to list1, and the loop continues with the next contact.
	 */
	private void sendAdds(List list, List list1)
	    {
	        java.util.Iterator iterator = list.iterator();
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            Contact contact = (Contact)iterator.next();
	            int i = idMapper.resolveKey(contact);
	            SyncItem nsyncitem = new SyncItem(0, i, (short)0, (short)0, (short)101);
	            nsyncitem.setUpdateFlags(0);
	            nsyncitem.setItemData(EventConverter.toWire(contact));
	            nsyncitem.setUpdateType(1);
	            if(ResultCode.isError(openSession(null, nsyncitem).getResult()))
	                list1.add((new StringBuilder("Item (serverId:'")).append(contact.getServerId()).append("' mappedId:'").append(i).append("') ADD failed\n").toString());
	        } while(true);
	    }
	    /**
	     * Works like sendAdds but with update type 2. When the change fails, the contact is
	     * retried as an add, so one contact adds two lines to list1 if both attempts fail.
	     */
	    private void sendChanges(List list, List list1)
	    {
	        java.util.Iterator iterator = list.iterator();
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            Contact contact = (Contact)iterator.next();
	            int i = idMapper.resolveKey(contact);
	            SyncItem nsyncitem = new SyncItem(0, i, (short)0, (short)0, (short)101);
	            nsyncitem.setUpdateFlags(0);
	            nsyncitem.setItemData(EventConverter.toWire(contact));
	            nsyncitem.setUpdateType(2);
	            if(ResultCode.isError(openSession(null, nsyncitem).getResult()))
	            {
	                list1.add((new StringBuilder("Item (serverId:'")).append(contact.getServerId()).append("' mappedId:'").append(i).append("') CHANGE failed\n").toString());
	                sendAdds(Collections.singletonList(contact), list1);
	            }
	        } while(true);
	    }
	    /**
	     * Server ids with no local mapping are skipped, since no local id is known for them.
	     * Deletes carry no item data, only the resolved local id and update type 3. The mapping is
	     * removed only after the local delete succeeds.
	     */
	    private void sendDeletes(List list, List list1)
	    {
	        java.util.Iterator iterator = list.iterator();
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            ServerItem serveritem = (ServerItem)iterator.next();
	            if(idMapper.containsServerKey(serveritem.getServerId()))
	            {
	                int i = idMapper.resolveKey(serveritem);
	                SyncItem nsyncitem = new SyncItem(0, i, (short)0, (short)0, (short)101);
	                nsyncitem.setUpdateFlags(0);
	                nsyncitem.setUpdateType(3);
	                if(ResultCode.isError(openSession(null, nsyncitem).getResult()))
	                    list1.add((new StringBuilder("Item (serverId:'")).append(serveritem.getServerId()).append("' mappedId:'").append(i).append("') DELETE failed\n").toString());
	                else
	                    idMapper.removeByServerKey(serveritem.getServerId());
	            }
	        } while(true);
	    }
	/**
	 * Ignores flag, calls getStatus (which requests a contacts sync) and always returns false.
	 */
	@Override
	public synchronized boolean applyFlag(boolean flag) {
		getStatus();
		return false;
	}

	/**
	 * Building the content also resets changedIds and deletedIds, which handling the later
	 * response depends on.
	 */
	@Override
	public SyncContent buildSyncResponse(Folder folder) {
		SyncContent synccontent = new SyncContent();
		collectLocalChanges(synccontent);
		return synccontent;
	}

	/**
	 * Asks the sync adapter from getSyncContext() to sync the contacts folder and returns SUCCESS
	 * without checking the outcome; findContactsFolder passes null when no folder has the Contacts
	 * type.
	 */
	@Override
	public synchronized ResultCode getStatus() {
		 if(Z7Logger.isLoggable(Level.FINE))
		            Z7Logger.log(Level.FINE, TAG,  "checkForUpdates");
		        getSyncContext().releaseSyncAdapter().syncItem(findContactsFolder());
		        return ResultCode.SUCCESS;
	}

	// Returns the account's contacts folder, or null if there is none
	private Folder findContactsFolder()
	    {
	        // The first folder of type Contacts in list order wins.
	        for(Iterator iterator = getSyncContext().sendPendingTransmissions().getFolders().getFolders().iterator(); iterator.hasNext();)
	        {
	            Folder easdatafolder = (Folder)iterator.next();
	            if(easdatafolder.getFolderType() == SyncFolderType.Contacts)
	                return easdatafolder;
	        }
	        return null;
	    }

	@Override
	public SyncProperties getSyncOptions() {
		return null;
	}

	@Override
	public String getSyncKey(Folder folder) {
		return keyMapper.getKey((folder.getServerId()));
	}

	/**
	 * Every code maps to SUCCESS.
	 */
	@Override
	public ResultCode resultForCode(int i) {
		return ResultCode.SUCCESS;
	}

	/**
	 * Converts the map item's counters to the item's point of view: the item's local count becomes
	 * the map's remote count plus one, and its remote count takes the map's local count. Map
	 * remote 4 and local 7 give item local 5 and remote 7. The short cast wraps, so a remote count
	 * of 32767 yields -32768.
	 */
	@Override
	 public synchronized SyncItemResult openSessionWithOptions(Object obj, SyncItem itemToSend, SyncMapItem syncMapItem)
	    {
	        itemToSend.setLocalChangeCount((short)(syncMapItem.getRemoteChangeCount() + 1));
	        itemToSend.setRemoteChangeCount(syncMapItem.getLocalChangeCount());
	        return super.openSessionWithOptions(obj, itemToSend, syncMapItem);
	    }
	/**
	 * Scans a snapshot of the getLog2((short)0) entries and adds each usable one to synccontent.
	 * Entries whose item is gone or whose data cannot be found are removed from the log, and
	 * entries whose data fetch fails with another error stay for a later sync. Adds are not
	 * recorded in the id sets, since processResults matches them by client id.
	 */
	private synchronized void collectLocalChanges(SyncContent synccontent)
    {
         changedIds = new HashSet();
         deletedIds = new HashSet();
        TxLogManager txlogmanager = getCredentials();
        int best[] = {0};
        IntArrayMap entries[] = (IntArrayMap[])(IntArrayMap[])txlogmanager.getLog2((short)0).toArray(new IntArrayMap[0]);
        int i = entries.length;
        int j = 0;
        while(j < i)
        {
            SyncItem nsyncitem = (SyncItem)entries[j].get2(ResultCodes.ITEM);
            // A null item ends the whole scan, not just this entry; the error is logged only when
            // the log still reports a change in state 1.
            if(nsyncitem == null)
            {
                if(txlogmanager.hasChangeWithState((short)0, 1))
                    Log.e(TAG, "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
                break;
            }
            int k = nsyncitem.getUpdateType();
            // Each break processEntry skips the conversion and moves on to the next entry through
            // j++.
            processEntry:
            {
                if(k == 1 || k == 2)
                {
                    // Adds and changes whose sync map item is missing or flagged for deletion are
                    // dropped and their pending state completed, so they are never sent.
                    SyncMapItem syncmapitem = syncMap.getSyncMapItem(nsyncitem.getId());
                    if(syncmapitem == null || syncmapitem.isDeleteFlagged())
                    {
                        if(Z7Logger.isLoggable(Level.INFO))
                            Z7Logger.log(Level.INFO, TAG, "Item that was reported as changed / new has already been deleted. Ignoring.");
                        txlogmanager.removeChange((short)0, nsyncitem, best[0]);
                        syncMap.completePending(nsyncitem.getId(), nsyncitem.getLocalChangeCount(), nsyncitem.getRemoteChangeCount());
                        break processEntry;
                    }
                }
                SyncItemData synctitemdata = nsyncitem.getItemData();
                // Data is fetched for an add whose data is missing or lacks the flag bit, and for
                // a change with no data. Deletions never fetch and are converted from whatever
                // data they already carry.
                if (k == 1 && (synctitemdata == null || !synctitemdata.isFlagBitSet()) || k == 2 && synctitemdata == null)
                {
                    SyncMessage []message = new SyncMessage[1];
                    // Without a native key the entry is removed, but unlike the other drops,
                    // completePending is not called.
                    if(ResultCode.isError(syncMap.lookupNativeKey(nsyncitem.getId(), message)))
                    {
                        if(Z7Logger.isLoggable(Level.SEVERE))
                            Z7Logger.log(Level.SEVERE, TAG, "Missing local id map for item add, removing from change log");
                        txlogmanager.removeChange((short)0, nsyncitem, best[0]);
                        break processEntry;
                    }
                    ResultCode ret = ResultCode.SUCCESS;
                    SyncMessage syncmessage = message[0];
                    // A message of type 1 is fetched directly as a request. Other types first
                    // resolve the parent folder's detailed key and fetch through a batch message
                    // only if that lookup succeeds.
                    if (syncmessage.getMessageType() == 1)
                    {
                        ValueItem[] avalueitem = new ValueItem[1];
                        ret = getMetadata().sendRequestWithTypes((SyncRequest)syncmessage, avalueitem);
                        synctitemdata = avalueitem[0];
                    } else
                    {
                        SyncRequest[] part = new SyncRequest[1];
                        SyncItemData[] data = new SyncItemData[1]; 
                        ret = syncMap.lookupDetailedKey(nsyncitem.getParentFolderId(), part);
                        if (!ResultCode.isError(ret))
                        {
                            ret = getMetadata().sendMessageBatch(part[0], syncmessage, data);
                            synctitemdata = data[0];
                        }
                    }
                    if(ResultCode.isError(ret) || synctitemdata == null)
                    {
                        // NOT_FOUND means the item vanished, and SUCCESS with null data means
                        // there was no data; both drop the entry and complete its pending state.
                        // Any other error only logs a warning, so the entry stays for a later
                        // sync.
                        if(ret.equals(ResultCode.NOT_FOUND) || ret.equals(ResultCode.SUCCESS))
                        {
                            if(!ret.equals(ResultCode.SUCCESS))
                            {
                                if(Z7Logger.isLoggable(Level.FINE))
                                    Z7Logger.log(Level.FINE, TAG, "Item that was reported as changed / new was no longer present. Ignoring.");
                            } else
                            if(Z7Logger.isLoggable(Level.SEVERE))
                                Z7Logger.log(Level.SEVERE, TAG, "Missing data for item add, removing from change log");
                            txlogmanager.removeChange((short)0, nsyncitem, best[0]);
                            syncMap.completePending(nsyncitem.getId(), nsyncitem.getLocalChangeCount(), nsyncitem.getRemoteChangeCount());
                            ret = ResultCode.SUCCESS;
                            
                        } else
                        {
                            if(Z7Logger.isLoggable(Level.WARNING))
                                Z7Logger.log(Level.WARNING, TAG, (new StringBuilder("Failed to retrieve item data: ")).append(ret).toString());
                        }
                        break processEntry;
                    }
                    // The fetched data is set on a new SyncItem built from a clone of the entry's
                    // map, not on the object read from the log.
                    nsyncitem = new SyncItem((IntArrayMap)nsyncitem.clone());
                    nsyncitem.setItemData(synctitemdata);
                }
                Contact contact = EventConverter.fromWire(nsyncitem.getItemData());
                // Items already known to the server carry their server id; new ones get none. The
                // local id, as text, becomes the client id that processResults parses back for add
                // responses.
                String s = idMapper.getServerKey(Integer.valueOf(nsyncitem.getId()));
                if(s != null)
                    contact.setServerId(s);
                contact.setSyncClientId(Integer.toString(nsyncitem.getId()));
                switch(k)
                {
                case 1:
                    synccontent.addNewItem(contact);
                    break;
                case 2:
                    synccontent.addUpdatedItem(contact);
                    changedIds.add(new Integer(nsyncitem.getId()));
                    break;
                case 3:
                    synccontent.addDeletedItem(contact);
                    deletedIds.add(new Integer(nsyncitem.getId()));
                    break;
                // An unknown update type is logged and leaves synccontent unchanged.
                default:
                    if(Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, TAG, "Unexpected updateType");
                    break;
                }
            }
            j++;
        }
    }
}

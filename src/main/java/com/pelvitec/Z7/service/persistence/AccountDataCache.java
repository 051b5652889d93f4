package com.pelvitec.Z7.service.persistence;

import android.content.SharedPreferences;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.SearchContract;
import com.pelvitec.Z7.service.im.ClientInstantMessagingService;
import com.pelvitec.Z7.util.LogFormatter;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.sync2.FlaggedId;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.J2MECalendarId;
import com.pelvitec.sync2.J2MEContactId;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * AccountDataCache - per-account cache of data stores, sync tx logs and sync ids
 *
 */
public class AccountDataCache {
	
	/**
     * Current account's ID.
     */
    private final int accountId;

    /**
     * The sync cache is a map with the following structure:
     * Map{ <ContentType> -> Map{ "tx_logs" -> IntArrayMap } }
     */
    private IntArrayMap syncCache;

    /**
     * Data stores registered with this account, keyed by content type.
     */
    private final HashMap stores;
    
    /**
     * The account this cache belongs to.
     */
    private final Account2 account;
    
    /**
     * Service factory for creating processing stores.
     */
    private final ClientCore storeFactory;
    
    /** Tracks the current sync ID per content type, only used if a store is persistent */
    private HashMap syncIds;
    
    /**
     * Volatile so a thread polling this flag sees the write made by startAll without extra
     * locking.
     */
    volatile boolean initialized = false;
	
	public AccountDataCache(ClientCore clientCore, Account2 account) {
		this.storeFactory = clientCore;		
		this.accountId = account.accountId;
		this.account = account;
		stores = new HashMap();
		syncIds = new HashMap();
	}	
	
	/**
     * Pull a data store from the hash table.
     *
     * @param contentType hashtable key
     * @return the store if it is persistent, otherwise null
     */
    public SyncMapDataStore getSyncStore(short contentType) {
		// The short key is autoboxed to Short, matching the Short keys that createStore puts, so
		// lookups hit the same entry.
		StoreTask store = (StoreTask) stores.get(contentType);
		if(store != null && store.isPersistent()) {
			return (SyncMapDataStore) store;
		}
		return null;
	}
    
    /**
     * Clears all sync & filter for this account.  This would happen when the application
     * is wiped of all data.
     *
     */
    public void clearAllStores() {    	
    	// Stores stay registered in the map after this loop; only their cached sync state and ids
    	// are dropped and persistent ones are closed.
    	Iterator it = stores.values().iterator();
    	while(it.hasNext()) {
    		StoreTask store = (StoreTask) it.next();
    		short contentId = store.contentType;
    		// syncCache is only created by createStore or startAll; calling this before either
    		// throws a NullPointerException.
    		syncCache.remove(contentId);
    		if(store instanceof SyncMapDataStore) {
    			SyncMapDataStore stdStore = (SyncMapDataStore) store;
    			stdStore.refreshMap();
    		}    		    		    		    			
    		syncIds.remove(contentId);
    	}
    }
    
    public void removeStore(short contentId) {    	
    	StoreTask store = (StoreTask) stores.remove(contentId);
		// Like clearAllStores this dereferences syncCache without a null check, unlike
		// deleteStore.
		syncCache.remove(contentId);
		if(store instanceof SyncMapDataStore) {
			SyncMapDataStore stdStore = (SyncMapDataStore) store;
			stdStore.refreshMap();
			stdStore.stopObserving();
		}
		syncIds.remove(contentId);
    }
    
    
    /**
     * Creates the DataStore for the given type if needed and initializes it. For persistent
     * stores the sync tx log and the sync id are loaded as well.
     *
     * @param contentType to be created
     */
    public void createStore(short contentType) {
    	StoreTask store = (StoreTask) stores.get(contentType);
        
		if (store == null) {			
			store = storeFactory.createService(contentType, this);
			if(Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "AccountDataCache", "Datastore " + store.getClass().getName() + " added for id:" + contentType);
			}
			stores.put(contentType, store);
        }
        // A store already marked finished is not initialized twice; only a warning is logged.
        if(!store.finished) {
        	store.markFinished();
        } else {
        	if(Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "AccountDataCache", "Data store already intialized: " + contentType);
			}
        }

        if(store.isPersistent()) {
        	if(syncCache == null) syncCache = new IntArrayMap();
			// The tx log is read from store type 5 only once per content type; later calls keep
			// the cached entry.
			if(!syncCache.containsKey(contentType)) {
				IntArrayMap tx_logs = null;
		        try {				        
					tx_logs = (IntArrayMap) storeFactory.getStore(5, accountId).readItem(contentType);			        
				} catch (Exception e) {
					if(Z7Logger.isLoggable(Level.SEVERE)) {
				    	Z7Logger.logThrown(Level.SEVERE, "AccountDataCache", "ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e);
				    }
				}
				// A failed or empty read falls back to an empty log so the cache entry always
				// holds a non-null tx_logs map.
				if(tx_logs == null) tx_logs = new IntArrayMap();
				
		        //build a DataStoreStructure to track the current sync state
		        HashMap stateTable = new HashMap(2);
		        stateTable.put("tx_logs", tx_logs);
		        
		        syncCache.put(contentType, stateTable);
			} 
			
			// The sync id is reloaded from preferences on every call, even when the cache entry
			// already existed.
			syncIds.put(contentType, loadSyncId(contentType));
		}
        
        if(Z7Logger.isLoggable(Level.INFO))
        	Z7Logger.log(Level.INFO, "AccountDataCache", "DataStore initialized for content ID: "+ contentType);         
    }
    
    /**
     * Initializes every registered store that has not been initialized yet and marks this cache
     * as initialized.
     */
    public void startAll() {        
        Iterator it = stores.values().iterator();        
        while(it.hasNext()) {
            StoreTask curr = (StoreTask)it.next();
                        
            if(!curr.finished) {
            	curr.markFinished();
            } else {
            	if(Z7Logger.isLoggable(Level.FINE))
            		Z7Logger.log(Level.FINE, "AccountDataCache", "Service:" + curr + " has initialized");
            }        	
        }
        // Ensures syncCache exists even when no persistent store was created, so later lookups do
        // not hit null.
        if(syncCache == null) syncCache = new IntArrayMap();        
        initialized = true;
    }
    
    /**
     * Generate the next sync id for this store and persist it. Sync ids count down from -1
     * and wrap back to -1 once Integer.MIN_VALUE has been reached.
     * @return The next sync id
     */
    protected int nextSyncId(short type) {    		
		// Resets when no id is tracked or the counter has reached Integer.MIN_VALUE, so the
		// subtraction below cannot overflow; the first id handed out after a reset is -2.
		if(syncIds.get(type) == null || (Integer) syncIds.get(type) <= Integer.MIN_VALUE) {			
			if (Z7Logger.isLoggable(Level.FINEST)) { Z7Logger.log(Level.FINEST, "AccountDataCache", "Used up all sync ids, Wrapping to the start"); }				
			syncIds.put(type, -1);
		}
		// Example: a stored id of -5 yields -6, which is saved back and persisted.
		int nextSyncId = (Integer) syncIds.get(type) - 1;
		syncIds.put(type, nextSyncId);		
		
		if (Z7Logger.isLoggable(Level.FINE)) { Z7Logger.log(Level.FINE, "AccountDataCache", "[Z7SyncMapDataStore.nextSyncId()] = " + nextSyncId); }
		
        //persist this sync id for next time
        persistSyncId(type);
        
        //return the sync id
        return nextSyncId;		
    }
    
    public StoreTask getStore(short type) {
    	return (StoreTask)stores.get(type);
    }
    
    /**
     * Returns the DataStore for the given contentType, returns null if the DataStore is not persistent
     *
     * @param type of the DataStore to be returned
     * @return SyncMapDataStore for the given contentType
     */
    public SyncMapDataStore findSyncStore(short type) {    	
        return getSyncStore(type);
    }
    
    /**
     * Processes the removal of a sync item on the server
     * @param removal the sync item to be processed
     */
    public void processRequest(SyncMapItem removal) {
    	//recreate ItemIdentifier from item
		final SyncItemIdentifier request = (SyncItemIdentifier)removal.getNativeKey();
    	FolderIdentifier reference[] = new FolderIdentifier[1];
    	
    	//look up the sync store based on type
    	final SyncMapDataStore store = getSyncStore(request.getItemType());
    	if(store == null) {
    		return;
    	}
    	
    	//retrieve the identifier from the datastore based on sync id
    	ResultCode rc;
    	// Folder ids and item ids are resolved through different lookups; both leave the resulting
    	// FolderIdentifier in reference[0].
    	if(ValueItem.isValidRange(removal.getLocalId())) {
    		rc = store.getFolderIdentifier(removal.getLocalId(), reference);
    	} else {
    		SyncMapItem item[] = {null};    		
    		rc = store.findItem(removal.getLocalId(), item);
    		if(ResultCode.isSuccess(rc)) {
    			reference[0] = (FolderIdentifier)item[0].getNativeKey();
    		}
    	}
		
		//if it does exist, initiate sync scheduler to delete the item
		if(store != null && ResultCode.isSuccess(rc)) {
			final SyncCallback task = account.getServiceTask(request.getItemType());
			if(task != null) {
			    task.execute(reference[0], request);
			}
		}
    }
    
    /**
     * Handles a change notification from the server on the sync map item passed in
     * @param item
     * @param change
     */
    public void processChange(SyncMapItem item, SyncTransport change) {
    	processChangeWithSync(item, change, null);
    }
    
    /**
     * Handles a change notification from the server on the sync map item passed in, keyed off of nativeId
     * @param item to be processed
     * @param change to be applied to the item
     * @param syncFolder the identifier for the folder sync item (optional)
     */
    public void processChangeWithSync(SyncMapItem item, SyncTransport change, final FolderIdentifier syncFolder) {
    	// placeholder datastructure
		SyncItemData data = null;
		short contentType = 0;
    	if(change instanceof FlaggedId) {
    		FlaggedId flag = (FlaggedId)change;
    		// Content type 256 is the mail store; if it is not registered and no syncFolder is
    		// given, ds is null and the lookup below throws.
    		ClientMailSyncDataStore ds = (ClientMailSyncDataStore)stores.get((short) 256);
    		//grab the sync parent id from this item, item has sync map data     		
    		FolderIdentifier folder = syncFolder;
    		if(folder == null) folder = ds.getFolderSyncItem(item.getLocalId());
    		
    		contentType = 256;
    		MailMessage update = new MailMessage();
    		update.setUnread(flag.isEnabled());
    		// A selected flag additionally marks the update as a draft.
    		if(flag.selected) {
    			update.setDraft(true);
    		}
    		data = update;
    		sendToStore(contentType, folder, item, change, data);
    	} else if(change instanceof J2MEContactId) {
    		ContactSyncStore store = (ContactSyncStore)stores.get((short) 258);
    		
    		if(store != null) {
	    		// The native id is used as the key to load the full contact before it is sent to
	    		// the store.
	    		String ref = String.valueOf(((SyncItemIdentifier)item.getNativeKey()).getNativeId());
	    		data = storeFactory.getContactManager().loadContact(ref, accountId);
	    		contentType = 258;
		    		
	    		sendToStore(contentType, null, item, change, data);
    		}
    	} else if(change instanceof J2MECalendarId) {
    		CalendarSyncDataStore ds = (CalendarSyncDataStore)stores.get((short) 257);
    		if(ds != null) {
       			if(Z7Logger.isLoggable(Level.WARNING)) {
    				Z7Logger.log(Level.WARNING, "AccountDataCache", "itemChanged Calendar");
    			}
    		}
    	}
    }
    
    /**
     * Sends the move of a mail item into the given folder to the mail service.
     */
    public void moveItem(SyncMapItem item, SyncTransport change, FolderIdentifier toFolder) {
        sendToStore((short) 256, toFolder, item, change, null);
    }

    /**
     * Sends an asynchronous request to the data store to sync the item passed in
     * @param contentType the type of the item being modified
     * @param parent the identifier for the containing sync folder
     * @param item the actual item being modified
     * @param change type describing the change being sent
     * @param data either pre-fetched data to be applied to the item
     * 
     * @see StoreTask  
     */
    private void sendToStore(short contentType, FolderIdentifier parent, SyncMapItem item, SyncTransport change, SyncItemData data) {
    	final SyncCallback handler = account.getServiceTask(contentType);
    	if(handler != null) {
        	// Change requests built here always use flag 1, unlike applyChange.
        	handler.executeAsync(parent, item.getNativeKey(), change, null, data, 1);
    	}        
    }    
    
    /**
     * Asynchronously applies a change, typically from UI, to a data store
     * @param parent the sync folder containing the item or null if the item is the folder
     * @param ref reference to the item to be modified
     * @param change type describing the change being sent
     */
    public void applyChange(FolderIdentifier parent, SyncItemIdentifier ref, SyncTransport change) {
		SyncMapDataStore dataStore = getSyncStore(ref.getItemType());
		//only items for which we have a data store respond
		
		if(dataStore != null) {
			SyncCallback handler = account.getServiceTask(ref.getItemType());
			int flag = 0;
    		
			//calendar (257) and contact (258) items are sent with flag 4
    		switch(ref.getItemType()) {
    		case 257:
    		case 258:
    			flag |= 4;
    			break;
    		}
    		
    		if(handler != null) {
    			handler.executeAsync(parent, ref, change, null, null, flag);
    		}
		} 		
    }
    
    /**
     * Return the account ID for this sync handler.
     *
     * @return account ID
     */
    public int getAccountId() {
        return account.accountId;
    }
    
    /**
     * Resets the sync id of every content type to -1, persisting it if requested.
     */
    void resetSyncIds(boolean persistent) {
    	Iterator types = syncIds.keySet().iterator();
		while(types.hasNext()) {
			Short type = (Short) types.next();
			// Counters go back to -1, so the next id handed out is -2.
			syncIds.put(type, -1);
			if(persistent) {
				persistSyncId(type);
			}
		}
	}
    
    public synchronized void deleteStore(short contentId, boolean resetStore) {
    	SyncCallback task = account.getServiceTask(contentId);    	    	
    	if(task != null) {
    		task.reset();	
    	}
    	
    	if(syncCache != null) syncCache.remove(contentId);
    	
    	StoreTask store = ((StoreTask) stores.get(contentId));
    	// Only persistent stores are reset; cached sync state is dropped regardless of resetStore.
    	if(resetStore && store != null && store.isPersistent()) {
    		SyncMapDataStore stdStore = (SyncMapDataStore) store;
    		stdStore.resetStore();
    	}
    	
        if(Z7Logger.isLoggable(Level.INFO))
        	Z7Logger.log(Level.INFO, "AccountDataCache", "DataStore deleted for content ID: "+ contentId);
    }
    
    public synchronized void deleteAllData() {
    	
        Iterator it = stores.values().iterator();
        while(it.hasNext()) {
            StoreTask store = (StoreTask)it.next();
            if(store.isPersistent()) {
            	SyncMapDataStore stdStore = (SyncMapDataStore) store;
            	stdStore.resetStore();
            } else if(ClientInstantMessagingService.class.isInstance(store)){
            	ClientInstantMessagingService im = (ClientInstantMessagingService) store;
            	im.syncPresence(true);
            }
        }         
		
		// Deletes every row of the search provider, not only this account's rows.
		Z7App.getInstance().getContentResolver().delete(SearchContract.CONTENT_URI, null, null);

		 if (getAccount().getNativeAccount() != null) {
			 CalendarSyncDataStore.deleteDataStore(account);
		 }
    }   
	
	/**
     * Persists the current sync id of the given content type.
     */
    private void persistSyncId(short type) {
        SharedPreferences settings = UnsharedCommon.getPrefsByIndex(accountId);
        SharedPreferences.Editor editor = settings.edit();
        // Unboxing throws a NullPointerException if no id is tracked for this type.
        editor.putInt("sync_id_counter_" + type, (Integer)syncIds.get(type));
        // commit writes synchronously, so the id is stored before nextSyncId returns.
        editor.commit();
        if(Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "AccountDataCache", "persisted the m_currentSyncId " + syncIds.get(type));
    }
    
    /**
     * Loads the persisted sync id of the given content type, -1 if none was saved.
     *
     * @param type content type whose sync id is loaded
     */
    private int loadSyncId(short type) {
        SharedPreferences settings = UnsharedCommon.getPrefsByIndex(accountId);
        int currentSyncId = settings.getInt("sync_id_counter_" + type, -1);
        if(Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "AccountDataCache", "retrieved sync id " + currentSyncId + " for contentId " + type);
        return currentSyncId;
    }
    
    /**
     * This function stores the current state of the sync tx logs.
     *
     * @param cid
     */
    public void saveSyncLog(short cid) throws PersistenceException, IOException {
    	// Returns silently when no cache entry exists, so nothing is written for a type never
    	// created.
    	HashMap entry = (HashMap) syncCache.get2(cid);
    	if(entry != null) {
	    	IntArrayMap tx_log = (IntArrayMap) entry.get("tx_logs");
	        if(Z7Logger.isLoggable(Level.FINE))
	        	Z7Logger.log(Level.FINE, "AccountDataCache", "SAVING SYNC_TX_LOG:"+cid+" "+LogFormatter.dumpPropertiesString(tx_log));
	        storeFactory.getStore(5, accountId).writeItem(cid, tx_log);
    	}    	
    }
    
    /**
     * Overwrites the stored syncTxLog of the given content type with an empty one.
     *
     * @param cid Content ID
     */
    public void resetSyncLog(short cid) throws PersistenceException, IOException {    	
        // Overwrites only the persisted log; the in-memory cache entry is left unchanged.
        storeFactory.getStore(5, accountId).writeItem(cid, new IntArrayMap());    	
    }
    
    public HashMap getCacheEntry(short type) {
    	return (HashMap) syncCache.get2(type);
    }

	public Account2 getAccount() {
		return account;
	}
	
	/**
     * Calls onFinished() on every registered store.
     */
    public void refresh() {    	
    	if(stores!=null) {
	        Iterator it = stores.values().iterator();        
	        while(it.hasNext()) {
	            StoreTask curr = (StoreTask)it.next();
	            curr.onFinished();
	        }
    	}
    }
	
    /**
     * Prunes every persistent store against the given server sync state.
     *
     * @param syncState the server sync state
     */
    public void applyServerState(int syncState) {
		Iterator stores = this.stores.values().iterator();
		while (stores.hasNext()) {
			StoreTask store = (StoreTask) stores.next();			
			if (store.isPersistent()) {
				SyncMapDataStore stdStore = (SyncMapDataStore) store;
				stdStore.prune(syncState);
			}
		}
	}    
}

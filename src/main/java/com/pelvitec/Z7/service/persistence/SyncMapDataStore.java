/*
 * Keeps every SyncMapItem of one account and content type in two in-memory indexes, one by native
 * key and one by item id, and mirrors them to a persistent store fetched from the dispatcher with
 * type 4 and getStoreKey(). The constructor fills the indexes from that store. addMapItem,
 * updateMapItem and removeItemById change an index and the matching row, while refreshMap empties
 * the indexes and closes the store. Most SyncService and SyncMapAccess request methods answer at
 * once with fixed result codes. getLock() is the monitor for both indexes, while rebuildSyncCache
 * and saveSyncMapItem lock the instance instead. Subclasses supply flushStore, which also serves
 * getSyncState and resetStore.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.TextCodec;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapAccess;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncService;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;
import com.pelvitec.sync2.Z7FeedFolderId;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Implements the default use case of inspecting / saving the SyncMap contents to disk
 */
public abstract class SyncMapDataStore extends StoreTask implements SyncService, SyncMapAccess {

    /**
     * Read only by updateMapItem, where false skips rewriting the row; addMapItem and
     * removeItemById write to the store regardless. Being static, it applies to every instance.
     */
    public static boolean persistEnabled = true;

    // All contents are cached and kept in sync
    // We store SyncMapItem access both by SyncItemIdentifier and SyncItemId
    private final HashMap itemsByIdentifier = new HashMap();
    /**
     * Holds the same items as itemsByIdentifier, keyed by getItemId(); every write path here puts
     * to, removes from or clears both indexes together.
     */
    private final IntArrayMap itemsBySyncId = new IntArrayMap(29);

    /**
     * Only stored and returned through setSuspended and getSuspended; nothing in this class acts
     * on it.
     */
    private volatile boolean suspended = false;

    /**
     * Stays -1 in this class and is returned by getSyncIndex; subclasses can assign it.
     */
    protected int syncIndex = -1;

    protected final AccountDataCache dataStoreInfo;
    /**
     * Account id fixed at construction; it forms the low bits of getStoreKey().
     */
    protected final int storeId;

    /**
     * storeId must be assigned before loadMap, because rebuildSyncCache opens the store by
     * getStoreKey(), which reads storeId. loadMap runs inside this constructor, before any
     * subclass field initializers or constructor body, so an override of loadMap would see those
     * fields unset.
     */
    SyncMapDataStore(ClientCore clientCore, AccountDataCache storeInfo,
            short contentType) {

        super(clientCore, storeInfo.getAccount(), contentType);
        this.dataStoreInfo = storeInfo;
        storeId = storeInfo.getAccountId();
        loadMap();
    }

    /**
     * Our data store always has a persistent sync
     */
    @Override
    protected boolean isPersistent() {
        return true;
    }

    /**
     * This and the request methods that follow send nothing: unless noted, they ignore their
     * arguments and answer at once with UNSUPPORTED_REQUEST, NOT_AVAILABLE or OK.
     */
    @Override
    public ResultCode sendRequestWithFiles(SyncRequest request, ValueItem info,
            SyncRequest[] resultData, SyncTransport[] resultTypes) {
        return ResultCode.UNSUPPORTED_REQUEST;
    }

    @Override
    public ResultCode getProgress() {
        return ResultCode.NOT_AVAILABLE;
    }

    @Override
    public void setProperty(short type, Object value) {
        // The value is only logged; neither the type nor the value is stored.
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore",
                    "[Z7SyncDataStore.dataDeliveryPending] token = " + value );
    }

    @Override
    public ResultCode sendRequest(SyncRequest dsRequest) {
        return ResultCode.UNSUPPORTED_REQUEST;
    }

    @SuppressWarnings( { "unused" })
    @Override
    public ResultCode sendWithItems(SyncRequest request, SyncItemData foldersState, SyncMessage[] headers) {
        return ResultCode.OK;
    }

    @Override
    public ResultCode sendRequestWithTypes(SyncRequest request, ValueItem[] resultTypes) {
        return ResultCode.OK;
    }

    @SuppressWarnings( { "unused" })
    @Override
    public ResultCode cancelMessageWithData(SyncRequest request, SyncMessage key, SyncItemData[] items, SyncItemData context) {
        return ResultCode.OK;
    }

    @Override
    public ResultCode cancelMessage(SyncRequest request, SyncMessage key, SyncItemData[] data, SyncItemData context) {
        // Behaves exactly like cancelMessageWithData, which returns OK without acting.
        return cancelMessageWithData(request, key, data, context);
    }

    @Override
    public ResultCode sendRequests(int requestType, SyncRequest[] dsRequests) {
        return ResultCode.UNSUPPORTED_REQUEST;
    }

    @Override
    public ResultCode sendRequestWithIds(SyncRequest request, int[] itemIds) {
        return ResultCode.UNSUPPORTED_REQUEST;
    }

    @Override
    public boolean checkSyncStream(SyncRequest request, SyncMessage msg, SyncTransport transport, SyncItem expectedStream) {
        return true;
    }

    @Override
    public ResultCode mergeSyncItems(SyncItemData primary, SyncItemData mergeWith, SyncItemData[] messages) {
        if ( Z7Logger.isLoggable(Level.WARNING) )
            Z7Logger.log(Level.WARNING, "Z7ClientSyncDataStore",
                    "TODO [Z7SyncDataStore.mergeEntries] primary = " + primary + " secondary " + mergeWith );
        return ResultCode.OK;
    }

    @Override
    public ResultCode sendSyncItem(SyncItem syncItem) {
        return ResultCode.OK;
    }

    @Override
    public ResultCode sendMessageWithData(SyncRequest request, SyncMessage sessionKey, SyncItemData message, SyncMessage[] mailKeys, SyncTransport[] mailTypes) {
        return ResultCode.OK;
    }
    
    /* (non-Javadoc)
     * @see com.pelvitec.sync2.SyncService#getConnectionState()
     */
    @Override
    public ResultCode getConnectionState() {
        return ResultCode.NOT_AVAILABLE;
        }

    /* (non-Javadoc)
     * @see com.pelvitec.sync2.SyncService#sendMessageWithAttachments(com.pelvitec.sync2.SyncRequest, com.pelvitec.sync2.SyncMessage, com.pelvitec.sync2.SyncItemData, com.pelvitec.sync2.SyncMessage[], com.pelvitec.sync2.SyncTransport[], com.pelvitec.sync2.SyncMessage[], com.pelvitec.sync2.SyncTransport[])
     */
    @Override
    public ResultCode sendMessageWithAttachments(SyncRequest request, SyncMessage id, SyncItemData message, SyncMessage[] messageKeys, SyncTransport[] messageTypes, SyncMessage[] attachmentKeys, SyncTransport[] attachmentTypes) {
        // The attachment key and type arrays are dropped; the message goes to sendFullMessage with
        // null as its fourth argument.
        return sendFullMessage(request, id, message, null, messageKeys, messageTypes);
    }

    @Override
    public ResultCode sendRequestWithResults(SyncRequest request, ValueItem syncInfo, SyncRequest[] items, SyncRequest[] resultData, SyncTransport[] resultTypes) {
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "DEFAULT [Z7SyncDataStore.updateFolder]");

        return ResultCode.OK;
    }

    public ResultCode prune(int threshold) {
        // The threshold is ignored and nothing is removed.
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "NO PRUNING ACTION");
        return ResultCode.OK;
    }

    protected int getStoreKey() {
        // Packs the content type above the account id: contentType 2 and storeId 5 give (2 << 8) |
        // 5 = 517. Two pairs map to distinct keys only while storeId stays below 256, since larger
        // ids overlap the content-type bits.
        return (contentType << 8) | storeId;
    }

    /**
     * Rebuilds the sync cache from the persistent store.
     */
    private synchronized void rebuildSyncCache() {
        // Runs under the instance monitor, not getLock(). Each stored row is read, cast to
        // SyncMapItem and indexed without being written back. Nothing clears the indexes first, so
        // existing entries with the same keys are replaced and all others are kept.
        PersistentStore store = dispatcher.getStore(4, getStoreKey());
        if ( Z7Logger.isLoggable(Level.FINEST) )
            Z7Logger.log(Level.FINEST, "Z7ClientSyncDataStore", "[SYNC] Rebuilding sync cache... for store " + store );
        int ids[] = store.getItemIds();
        for (int i = 0; i < ids.length; i++) {
            SyncMapItem mapItem = (SyncMapItem) store.readItem(ids[i]);
            cacheMapItem(mapItem);
        }
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", this.itemsByIdentifier.size() + " items in sync cache");
    }

    synchronized void saveSyncMapItem(SyncMapItem mapItem) {
        try {
            // When writeItem returns a different id, for example a newly assigned row, that id is
            // stored back into the key so that later updates and deletes address the same row; a
            // key of any other type keeps no record of it. Any exception is logged at FINE and
            // swallowed, so addMapItem still returns OK.
            int id = getNativeId(mapItem);
            PersistentStore store = dispatcher.getStore(4, getStoreKey());
            int new_id = store.writeItem(id, mapItem);
            if (new_id != id) {
                if( mapItem.getNativeKey() instanceof SyncItemIdentifier )
                    ((SyncItemIdentifier)mapItem.getNativeKey()).setSyncMapId(new_id);
                else if( mapItem.getNativeKey() instanceof FolderIdentifier )
                    ((FolderIdentifier)mapItem.getNativeKey()).setMapItemRowId(new_id);
                else if( mapItem.getNativeKey() instanceof Z7FeedFolderId )
                    ((Z7FeedFolderId)mapItem.getNativeKey()).setVersion(new_id);
            }
        }
        catch (Exception e) {
            if ( Z7Logger.isLoggable(Level.FINE) )
                Z7Logger.logThrown(Level.FINE, "Z7ClientSyncDataStore", "saveSyncMapItem", e);
        }
    }

    public SyncMapItem findMapItem(SyncMessage identifier) {
        // Reads the identifier index without taking getLock().
        return (SyncMapItem) itemsByIdentifier.get(identifier);
    }

    @Override
    public int getLatestChangeId() {
        // Delegates to the account cache's nextSyncId for this content type.
        return dataStoreInfo.nextSyncId(contentType);
    }

    @Override
    public ResultCode addMapItem(SyncMapItem item) {
        if ( Z7Logger.isLoggable(Level.INFO) )
            Z7Logger.log(Level.INFO, "Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").addMapItem] "
                    + describeMapItem(item)+" "+item.getClass().getName());
        
        // Both indexes change under getLock(); the store write follows outside it, under
        // saveSyncMapItem's instance lock.
        synchronized (getLock()) {
            itemsBySyncId.put(item.getItemId(), item);
            itemsByIdentifier.put(item.getNativeKey(), item);
        }
        saveSyncMapItem(item);
        return ResultCode.OK;
    }

    /**
     * Main difference to addMapItem is that we don't save the map item to
     * the store here
     */
    private void cacheMapItem(SyncMapItem item) {
        // Takes no lock itself: rebuildSyncCache calls it under the instance monitor and
        // updateMapItem calls it under getLock().
        itemsBySyncId.put(item.getItemId(), item);
        itemsByIdentifier.put(item.getNativeKey(), item);
    }

    /**
     * Removes the item from both caches and deletes its persisted row; the -1 check skips the
     * delete for items that never got a row.
     */
    @Override
    public ResultCode removeItemById(int itemId) {
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "[Z7SyncMapDataStore(SDDataStore).deleteMapItem] " + itemId);
        synchronized (getLock()) {
            // The item-id index decides whether the item exists, so an id absent from the cache
            // returns NOT_FOUND even if a stored row exists. The removed item's own native key is
            // then used to drop it from the other index.
            SyncMapItem item = (SyncMapItem) itemsBySyncId.remove(itemId);
            if ( item != null ) {
                itemsByIdentifier.remove(item.getNativeKey());
                int id = getNativeId(item);
                if ( id != -1 ) {
                    PersistentStore store = dispatcher.getStore(4, getStoreKey());
                    store.deleteItem(id);
                }
                if ( Z7Logger.isLoggable(Level.FINE) )
                    Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "deleted mapItem =  " + describeMapItem(item));
                return ResultCode.OK;
            }
        }
        return ResultCode.NOT_FOUND;
    }

    @Override
    public ResultCode findItem(int itemId, SyncMapItem[] item) {
        // item needs at least one slot; it is set to null when nothing matches, and the lookup
        // takes no lock.
        item[0] = (SyncMapItem) itemsBySyncId.get2(itemId);
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").getMapItem(itemSyncId...)] " +
                            "syncId = " + itemId + " " + "map item "+describeMapItem(item[0]));
        return item[0] == null ? ResultCode.NOT_FOUND : ResultCode.OK;
    }

    @Override
    public ResultCode findItemByKey(SyncMessage key, SyncMapItem[] mapItems) {
        // Same out-parameter rule as findItem: mapItems[0] is always set, possibly to null.
        mapItems[0] = (SyncMapItem) itemsByIdentifier.get(key);
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "[Z7SyncMapDataStore(Content" + contentType + ").getMapItem(Z7SyncItemIdentifier...)] " + "mail identidier= ["
                    + key + "] " + "map item "+describeMapItem(mapItems[0]));
        return mapItems[0] == null ? ResultCode.NOT_FOUND : ResultCode.OK;
    }

    /**
     * Get an iterator over all sync map items. The function getLock must be used
     * to synchronize access
     */
    @Override
    public Iterator getItemIterator() {
        // A live view of the HashMap; adding or removing cache entries while iterating makes the
        // iterator throw ConcurrentModificationException.
        return itemsByIdentifier.values().iterator();
    }

    /**
     * Finds the folder of the given sync id (a map item's parent id) among the folder items of this map.
     */
    public ResultCode getFolderIdentifier(int localId, FolderIdentifier[] folder) {
        // Scans every cached item under getLock(); the first item whose key is a FolderIdentifier
        // and whose item id equals localId wins. On NOT_FOUND, folder[0] is left untouched.
        synchronized (getLock()) {
            for (Iterator it = getItemIterator(); it.hasNext();) {
                SyncMapItem item = (SyncMapItem) it.next();
                SyncMessage key = item.getNativeKey();
                if (key instanceof FolderIdentifier && item.getItemId() == localId) {
                    folder[0] = (FolderIdentifier) key;
                    return ResultCode.OK;
                }
            }
        }
        return ResultCode.NOT_FOUND;
    }

    public final Object getLock() {
        // Returns the identifier index itself, so external iterators and the add, remove, update
        // and refresh paths all synchronize on that one object; being final, the method cannot be
        // overridden to return another lock.
        return itemsByIdentifier;
    }

    public ResultCode loadMap() {
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "[Z7SyncMapDataStore.loadMap()]");
        // Adds the stored rows to whatever is already cached; refreshMap must run first to start
        // from empty.
        rebuildSyncCache();
        return ResultCode.OK;
    }

    @Override
    public final ResultCode getSyncResult() {
        Account2 sth = dataStoreInfo.getAccount();
        // Bumps the account's stored count for this content type and persists the whole account;
        // the result is always OK.
        sth.incrementDataStoreCount(contentType);
        dispatcher.getAccountStore().updateAccount(sth);
        return ResultCode.OK;
    }

    @Override
    public final ResultCode saveDataStoreCount(int dataStoreCount) {
        Account2 sth = dataStoreInfo.getAccount();
        // Overwrites that count instead of incrementing it.
        sth.setDataStoreCount(contentType, dataStoreCount);
        dispatcher.getAccountStore().updateAccount(sth);
        return ResultCode.OK;
    }

    @Override
    public final int getItemCount() {
        // Reports the stored counter, not the number of cached items.
        return dataStoreInfo.getAccount().getDataStoreCount(contentType);
    }

    /**
     * Clears the sync cache and closes the persistent store.
     */
    @Override
    public ResultCode refreshMap() {
        // Empties both indexes and closes the store, but deletes no rows and reloads nothing, so
        // lookups return NOT_FOUND until loadMap runs again.
        synchronized (getLock()) {
            itemsByIdentifier.clear();
            itemsBySyncId.clear();
            PersistentStore store = dispatcher.getStore(4, getStoreKey());
            store.close2();
        }
        return ResultCode.OK;
    }

    ResultCode resetStore() {
        // Because && short-circuits, flushStore runs only if refreshMap succeeds; FAILED is
        // returned unless both succeed.
        return ResultCode.isSuccess(refreshMap()) && ResultCode.isSuccess(flushStore()) ? ResultCode.OK : ResultCode.FAILED;
    }

    @Override
    public ResultCode updateMapItem(SyncMapItem mapItem) {
        if ( Z7Logger.isLoggable(Level.INFO) )
            Z7Logger.log(Level.INFO, "Z7ClientSyncDataStore",
                    "updateMapItem called: item id " + mapItem.getItemId() +
                          ", folder id " + mapItem.getLocalId() + ", is deleted: " + mapItem.isDeleteFlagged());
        
        // A delete-flagged item is removed, and OK is returned even when removeItemById reports
        // NOT_FOUND; the item is neither cached nor written.
        if (mapItem.isDeleteFlagged()) {
            removeItemById(mapItem.getItemId());
            return ResultCode.OK;
        }
        
        
        // update the parent folder identity if needed
        if( mapItem.getNativeKey() instanceof SyncItemIdentifier ) {
            // A local id of 0 means there is no parent, so the identifier's folder id becomes 0.
            int parentLocalId = 0;
            if( mapItem.getLocalId() != 0 ) {
                // Ids in ValueItem's valid range are resolved by scanning the folder identifiers
                // for a matching item id; other ids are looked up as the parent item's sync id.
                if( ValueItem.isValidRange(mapItem.getLocalId()) ) {
                    FolderIdentifier[] retval = new FolderIdentifier[1];
                    if( ResultCode.isFailure(getFolderIdentifier(mapItem.getLocalId(), retval)) ) {
                        if ( Z7Logger.isLoggable(Level.SEVERE) )
                            Z7Logger.log(Level.SEVERE, "Z7ClientSyncDataStore", "Failed to get local id for special folder " + mapItem.getLocalId());
                        return ResultCode.NOT_FOUND;
                    }
                    parentLocalId = retval[0].getLocalId();
                }
                else {
                    SyncMapItem[] parentItem = new SyncMapItem[1];
                    // && binds tighter than ||, so this fails when the parent is absent, has a
                    // null key, or has a key that is neither FolderIdentifier nor Z7FeedFolderId.
                    // The first test short-circuits before parentItem[0] is dereferenced.
                    if( ResultCode.isFailure(findItem(mapItem.getLocalId(), parentItem)) ||
                        parentItem[0].getNativeKey() == null ||
                        (!(parentItem[0].getNativeKey() instanceof FolderIdentifier)) &&
                        !(parentItem[0].getNativeKey() instanceof Z7FeedFolderId)) {
                        if ( Z7Logger.isLoggable(Level.SEVERE) )
                            Z7Logger.log(Level.SEVERE, "Z7ClientSyncDataStore", "Failed to get sync map item parent folder local id " +
                                    mapItem.getLocalId());
                        return ResultCode.NOT_FOUND;
                    }
                    SyncMessage parentIdentifier = parentItem[0].getNativeKey();
                    // A feed folder supplies its folder id and an ordinary folder its local id.
                    if( parentIdentifier instanceof Z7FeedFolderId )
                        parentLocalId = ((Z7FeedFolderId)parentIdentifier).getFolderId();
                    else
                        parentLocalId = ((FolderIdentifier)parentItem[0].getNativeKey()).getLocalId();
                }
            }
            SyncItemIdentifier id = (SyncItemIdentifier)mapItem.getNativeKey();
            // E.g. an identifier with folder id 12 whose parent now resolves to 15 is set to 15;
            // the key object changes in place before it is cached and written.
            if( id.getFolderId() != parentLocalId ) {
                if ( Z7Logger.isLoggable(Level.INFO) ) {
                    Z7Logger.log(Level.INFO, "Z7ClientSyncDataStore", "Parent folder id changed, updating map item identifier (" +
                            id.getFolderId() + " -> " + parentLocalId + ")");
                }
                id.setFolderId(parentLocalId);
            }
        }
        
        if ( Z7Logger.isLoggable(Level.FINE) )
            Z7Logger.log(Level.FINE, "Z7ClientSyncDataStore", "[Z7SyncMapDataStore.updateMapItem] " + "mapItem = " + describeMapItem(mapItem));

        // The cache update and store write both run under getLock(). Only items that already have
        // a row (id not -1) are written, and writeItem's returned id is ignored, unlike in
        // saveSyncMapItem. A write failure is logged at SEVERE and OK is still returned.
        synchronized (getLock()) {
            cacheMapItem(mapItem);
            int id = getNativeId(mapItem);
            if ( id != -1 && persistEnabled) {
                try {
                    // persist it
                    PersistentStore store = dispatcher.getStore(4, getStoreKey());
                    store.writeItem(id, mapItem);
                }
                catch (Exception e) {
                    if ( Z7Logger.isLoggable(Level.SEVERE) )
                        Z7Logger.logThrown(Level.SEVERE, "Z7ClientSyncDataStore", "FAILED to updateMapItem in the store.", e);
                }
            }
        }
        return ResultCode.OK;
    }

    /**
     * Each key type carries its row id in its own field, checked in this order; any other key is
     * parsed from its description with TextCodec.parseIntSafe. The native key must not be null, or
     * the description call throws NullPointerException.
     */
    private int getNativeId(SyncMapItem item) {
        if( item.getNativeKey() instanceof SyncItemIdentifier )
            return ((SyncItemIdentifier) item.getNativeKey()).getSyncMapId();

        if( item.getNativeKey() instanceof FolderIdentifier )
            return ((FolderIdentifier)item.getNativeKey()).getMapItemRowId();
        
        if( item.getNativeKey() instanceof Z7FeedFolderId )
            return ((Z7FeedFolderId)item.getNativeKey()).getVersion();
        
        return TextCodec.parseIntSafe(item.getNativeKey().getDescription());
    }

    public static String describeMapItem(SyncMapItem item) {
        // Returns null for a null item; otherwise something like " [folder] = 3 [sync id] = 7
        // [native id] = 42". A non-null item must have a native key.
        return item == null ? null : new StringBuffer()
                .append(" [folder] = " + item.getLocalId())
                .append(" [sync id] = " + item.getItemId())
                .append(" [native id] = " + item.getNativeKey().getDescription())
                .toString();
    }

    @Override
    public ResultCode cancelRequest(SyncRequest request) {
        // Nothing is cancelled; OK is returned for any request.
        return ResultCode.OK;
    }

    @Override
    public void onRequestStatus(SyncRequest request, ResultCode result) {
    }

    public int getSyncIndex() {
        return syncIndex;
    }

    public void stopObserving() {
    }

    /**
     * Handle special stream callbacks
     */
    public ResultCode handleStream(short streamId, InputStream stream) {
        // The stream is neither read nor closed here, so the caller keeps ownership of it.
        return ResultCode.NOT_AVAILABLE;
    }

    public void setSuspended(boolean value) {
        this.suspended = value;
    }

    public boolean getSuspended() {
        return suspended;
    }

    // The stores of mail (256) and calendar (257) keep no named items or properties: these are
    // their answers; stores that keep them (contacts, feeds) override them.
    public ResultCode sendByName(String name) {
        return ResultCode.SUCCESS;
    }

    public ResultCode sendNamedMessage(String name, ValueItem data, SyncRequest[] outFolderIds, SyncRequest[] outUpdatedIds,
                                       SyncTransport[] outTransports) {
        return ResultCode.SUCCESS;
    }

    public ResultCode sendNamedRequest(SyncRequest request, String name) {
        return ResultCode.SUCCESS;
    }

    public ResultCode sendNamedRequestWithData(SyncRequest request, String name, SyncItemData data, SyncMessage[] outIds,
                                               SyncTransport[] outTransports) {
        return ResultCode.SUCCESS;
    }

    /**
     * outItems is left untouched.
     */
    public ResultCode findItemByName(String name, SyncMapItem[] outItems) {
        return ResultCode.NOT_FOUND;
    }

    public boolean checkSyncItem(SyncRequest request, SyncMessage item, SyncItem syncItem, ResultCode resultCode) {
        // Returns false only for a non-null retryable code; a null code or a non-retryable one
        // yields true.
        return !(resultCode != null && ResultCode.isRetryable(resultCode));
    }

    public void setPropertyWithStatus(short property, Object value, ResultCode resultCode) {
    }

    /**
     * Package-private, so implementations must live in this package; resetStore and getSyncState
     * both depend on it.
     */
    abstract ResultCode flushStore();

    /** Resetting the sync state empties the store. */
    @Override
    public ResultCode getSyncState() {
        return flushStore();
    }
}

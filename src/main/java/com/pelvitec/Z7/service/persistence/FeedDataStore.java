/*
 * Keeps feed channels and items in step between a server feed service and a local content
 * provider. User actions (subscribe, unsubscribe, search) are serialized and sent asynchronously
 * through sendRequest. Their replies come back through handleStream, which reports each outcome to
 * CallbackDispatcher. The sync engine calls the overridden methods to add, update, read or delete
 * folders (channels) in store 19 and items in store 20. Each of these writes hands back a
 * transport id taken from a timestamp or from hashRequest. Item changes raise packageProcessing
 * under lock, and firePackageProcessed later turns any number of them into one broadcast and one
 * change notification.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.FeedChannelsContract;
import com.pelvitec.Z7.provider.FeedItemsContract;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.model.Badge;
import com.pelvitec.model.Contacts;
import com.pelvitec.model.Login;
import com.pelvitec.model.Profile;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.sync2.AndroidFeedFolderId;
import com.pelvitec.sync2.AndroidFeedItemId;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMapProcessor;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;
import com.pelvitec.sync2.Z7FeedFolderId;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * The super constructor receives service code 282, and the class passes the same code to every
 * service-task lookup, request and item identifier it builds.
 */
public class FeedDataStore extends SyncMapDataStore
{
    /**
     * Static, so all instances share one client; each constructor call overwrites it with a newly
     * acquired one, and getFeedProvider always reads the latest value.
     */
    private static ContentProviderClient contentProviderClient;
    private ContentResolver contentResolver;
    /**
     * Subscribe replies remove their token, as a string, from this set, and unsubscribe replies
     * remove channel ids from pendingUnsubscribes.
     */
    protected HashSet pendingSubscribes;
    protected HashSet pendingUnsubscribes;
    /**
     * Guards packageProcessing, which the item callbacks set and firePackageProcessed reads and
     * clears.
     */
    private Object lock;
    /**
     * Stays true from the first item add, update or delete until firePackageProcessed has
     * broadcast, so many item changes collapse into one notification.
     */
    private boolean packageProcessing;
    Account2 feedStore;
    /**
     * flushStore clears this so that a later initialize call reads the account again.
     */
    private boolean initialized;
    
    /**
     * The lock and both pending sets are created before initialize runs. The provider client is
     * acquired by authority here, and getFeedProvider depends on it being set.
     */
    public FeedDataStore(final ClientCore dispatcher, final AccountDataCache accountDataCache) {
        super(dispatcher, accountDataCache, (short)282);
        this.lock = new Object();
        this.pendingSubscribes = new HashSet();
        this.pendingUnsubscribes = new HashSet();
        this.contentResolver = Z7App.getInstance().getContentResolver();
        FeedDataStore.contentProviderClient = this.contentResolver.acquireContentProviderClient("com.pelvitec.provider.feed");
        this.initialize();
    }
    
    /**
     * Loads feedStore from dataStoreInfo only once; repeated calls do nothing until flushStore
     * resets initialized. Every request and store access below reads feedStore, so this must have
     * run first.
     */
    protected void initialize() {
        if (!this.initialized) {
            this.feedStore = this.dataStoreInfo.getAccount();
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", this.feedStore.accountName + " FeedStore init done");
            }
            this.initialized = true;
        }
    }
    
    /**
     * getLocalContentProvider hands back the provider object only when it runs in this process,
     * and the cast expects that object to be a Z7FeedContentProvider.
     */
    public static Z7FeedContentProvider getFeedProvider() {
        return (Z7FeedContentProvider)FeedDataStore.contentProviderClient.getLocalContentProvider();
    }
    
    /**
     * Does nothing unless an item change has raised packageProcessing since the last call.
     * Otherwise it broadcasts the processed action, notifies observers of the feed items URI, then
     * clears the flag. Example: three items added in one package raise the flag three times, and a
     * single call here yields one broadcast and one notification.
     */
    public void firePackageProcessed() {
        synchronized (this.lock) {
            if (this.packageProcessing) {
                final Intent intent = new Intent("com.pelvitec.Z7.FEED_SYNC_PACKAGE_PROCESSED");
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientFeedSyncDataStore", "[Feed]  Action: com.pelvitec.Z7.FEED_SYNC_PACKAGE_PROCESSED");
                }
                CallbackDispatcher.broadcastEvent(intent);
                this.contentResolver.notifyChange(FeedItemsContract.CONTENT_URI, null);
                // endPackageProcessing takes the same lock again, which a Java monitor allows for
                // the thread already holding it.
                this.endPackageProcessing();
            }
        }
    }
    
    /**
     * Only raises packageProcessing; the notification itself waits for firePackageProcessed.
     */
    public void rebuildSyncCache() {
        synchronized (this.lock) {
            this.packageProcessing = true;
        }
    }
    
    private void endPackageProcessing() {
        synchronized (this.lock) {
            this.packageProcessing = false;
        }
    }
    
    /**
     * Rejects a non-HTTP URL and a link that is already stored, then sends request 1001 carrying
     * the link; the outcome arrives later in handleStream. A failed send throws
     * ERROR_FEED_PROBLEM.
     */
    public void subscribeFeed(final String url, final long id) throws Address {
        if (!FeedConstants.isHttpUrl(url)) {
            throw FeedConstants.ERROR_INVALID_URL;
        }
        // The HTTP check runs on the raw string, while the duplicate check and the request both
        // use the trimmed one.
        final String trimmedUrl = url.trim();
        if (this.feedLinkExists(trimmedUrl)) {
            throw FeedConstants.ERROR_ALREADY_PRESENT;
        }
        final IntArrayMap params = new IntArrayMap(1);
        params.put(ResultCodes.FEED_LINK, (Object)trimmedUrl);
        if (ResultCode.isError(this.sendRequest((short)1001, params, new FeedSubscribeCallback(this, trimmedUrl)))) {
            throw FeedConstants.ERROR_FEED_PROBLEM;
        }
    }
    
    /**
     * The channel must exist in the provider and must map to a server id in the sync map. Only
     * then is request 1003 sent with that id, and its reply is handled in handleStream.
     */
    public void unsubscribeFeed(final long channelId) throws Address {
        if (!this.channelExists(channelId)) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed] Invalid ChannelId - " + channelId);
            }
            throw FeedConstants.ERROR_INVALID_ACCOUNT_INFO;
        }
        // One-element array used as an out parameter that resolveChannel fills.
        final int[] detailedId = { 0 };
        // A lookup failure is treated as the sync map and the local channels being out of step. So
        // the sync task is finished, lastUpdate is set to zero and a full-refresh broadcast is
        // sent before ERROR_NO_ACCOUNT is thrown.
        if (ResultCode.isError(this.resolveChannel((int)channelId, detailedId))) {
            final SyncCallback serviceTask = this.feedStore.getServiceTask((short)282);
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "Error Folder Not Found! Feed SyncMap Mismatch. Doing Full Refresh.");
            }
            serviceTask.finish();
            this.feedStore.lastUpdate = 0L;
            CallbackDispatcher.broadcastEvent(new Intent("com.pelvitec.Z7.FEED_DATA_FULL_REFRESH"));
            throw FeedConstants.ERROR_NO_ACCOUNT;
        }
        final IntArrayMap params = new IntArrayMap(1);
        params.put(ResultCodes.FOLDER_ID, (Object)detailedId[0]);
        if (ResultCode.isError(this.sendRequest((short)1003, params, new FeedUnsubscribeCallback(this, channelId)))) {
            throw FeedConstants.ERROR_FEED_PROBLEM;
        }
    }
    
    /**
     * Returns FAILED without a lookup when the account has no service task or the task has no
     * config. Otherwise it returns lookupDetailedId's result, which leaves the server id in
     * outIds[0]. The folder key is built with an empty name.
     */
    private ResultCode resolveChannel(final long channelId, final int[] outIds) {
        ResultCode result = ResultCode.FAILED;
        final SyncCallback serviceTask = this.feedStore.getServiceTask((short)282);
        if (serviceTask != null) {
            final SyncMapProcessor config = serviceTask.getConfig();
            if (config != null) {
                result = config.lookupDetailedId(new Z7FeedFolderId((int)channelId, ""), outIds);
            }
        }
        return result;
    }
    
    /**
     * The reverse of resolveChannel: maps a server id back to its folder key through
     * lookupDetailedKey and stores it in outFolderIds[0]. Returns FAILED when the task or config
     * is missing.
     */
    private ResultCode resolveFolder(final int detailedId, final SyncRequest[] outFolderIds) {
        ResultCode result = ResultCode.FAILED;
        final SyncCallback serviceTask = this.feedStore.getServiceTask((short)282);
        if (serviceTask != null) {
            final SyncMapProcessor config = serviceTask.getConfig();
            if (config != null) {
                result = config.lookupDetailedKey(detailedId, outFolderIds);
            }
        }
        return result;
    }
    
    /**
     * Null text is sent as an empty query. Earlier results are cleared before sending, so the
     * provider holds none until the 1002 reply inserts the new ones.
     */
    public void searchFeeds(String searchText) throws Address {
        if (searchText == null) {
            searchText = "";
        }
        getFeedProvider().clearSearchResults();
        final IntArrayMap params = new IntArrayMap();
        params.put(ResultCodes.SEARCH_QUERY, (Object)searchText);
        // Every search asks for the first 25 results, starting at offset 0.
        params.put(ResultCodes.SEARCH_START, (Object)0);
        params.put(ResultCodes.SEARCH_COUNT, (Object)25);
        if (ResultCode.isError(this.sendRequest((short)1002, params, new FeedSearchCallback(this)))) {
            throw FeedConstants.ERROR_FEED_PROBLEM;
        }
    }
    
    /**
     * Shared sender for the three user requests. It serializes params and posts them
     * asynchronously on the account's content service, with the current session id and service
     * 282. Any exception, from serialization or from a missing connection, is logged and mapped to
     * FAILED, which each public caller turns into ERROR_FEED_PROBLEM.
     */
    private ResultCode sendRequest(final short requestType, final IntArrayMap params, final ResponseListener listener) {
        try {
            // The answer is dropped while the account is offline, as it is with no feeds yet.
            this.feedStore.setNeedsConnection(true);
            return this.feedStore.getConnection().getContentService().sendAsync((byte)this.feedStore.accountId, this.feedStore.getConnection().getSessionId(), (short)282, requestType, MatrixReader.serialize(params), listener, 0);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Request [" + requestType + "] Failed. ", ex);
            }
            return ResultCode.FAILED;
        }
    }
    
    /**
     * Dispatches a reply by the request it answers: 1001 subscribe, 1003 unsubscribe, 1002 search;
     * any other type returns UNSUPPORTED. For 1001 and 1003 the return value only tells whether
     * the stream could be read, and the real outcome goes to CallbackDispatcher. An IOException
     * returns FAILED with no callback.
     */
    @Override
    public ResultCode handleStream(final short requestType, final InputStream inputStream) {
        if (requestType == 1001) {
            try {
                final Login login = new Login((IntArrayMap)MatrixReader.deserialize(inputStream));
                // The token becomes the string key used both in pendingSubscribes and in the URL
                // callback.
                final String token = "" + login.getToken();
                this.pendingSubscribes.remove(token);
                ResultCode resultCode = ResultCode.SUCCESS;
                Address address = null;
                // A present address marks the reply as a failure and is passed on as the error in
                // the callback.
                if (login.hasAddress()) {
                    resultCode = ResultCode.FAILED;
                    address = login.getAddress();
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Subscribe Failed : " + address);
                    }
                }
                else {
                    // On success, a check for updates for this account and service is submitted to
                    // the task scheduler before the callback runs.
                    this.feedStore.getTaskScheduler().submitCheckForUpdates2(this.feedStore, (short)282, null);
                }
                CallbackDispatcher.getInstance().feedUrlCallback(token, resultCode, address);
                return ResultCode.SUCCESS;
            }
            catch (IOException ex) {
                return ResultCode.FAILED;
            }
        }
        if (requestType == 1003) {
            try {
                final Badge badge = new Badge((IntArrayMap)MatrixReader.deserialize(inputStream));
                ResultCode resultCode = ResultCode.SUCCESS;
                Address address = null;
                int channelId = -1;
                // The badge count is used as the server id to resolve. An absent count becomes -1,
                // which is handled as a failure.
                final Integer count = badge.getCount();
                int detailedId = (count != null) ? count : -1;
                if (detailedId != -1) {
                    final SyncRequest[] folderIds = { null };
                    resultCode = this.resolveFolder(detailedId, folderIds);
                    if (!ResultCode.isError(resultCode)) {
                        // The cast requires the sync map to hold feed folder keys as
                        // Z7FeedFolderId.
                        channelId = ((Z7FeedFolderId)folderIds[0]).getFolderId();
                        this.pendingUnsubscribes.remove(channelId);
                        if (badge.hasAddress()) {
                            resultCode = ResultCode.FAILED;
                            address = badge.getAddress();
                        }
                    }
                    else {
                        // A failed reverse lookup leaves channelId at -1 and reports a generic
                        // error carrying the lookup's result code.
                        address = new Address(ErrorCodes.GENERIC, resultCode, "");
                    }
                }
                else {
                    // Example: a reply with no count gives detailedId -1, resultCode FAILED and a
                    // generic address, so the callback receives channelId -1.
                    resultCode = ResultCode.FAILED;
                    address = new Address(ErrorCodes.GENERIC, resultCode, "");
                }
                if (ResultCode.isError(resultCode) && Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Unsubscribe Failed : " + address);
                }
                // The callback runs only when an address exists, so an unsubscribe without error
                // reports nothing here. A success callback is sent from sendRequest(SyncRequest)
                // when the folder is deleted.
                if (address != null) {
                    CallbackDispatcher.getInstance().feedIdCallback(channelId, resultCode, address);
                }
                return ResultCode.SUCCESS;
            }
            catch (IOException ex) {
                return ResultCode.FAILED;
            }
        }
        if (requestType != 1002) {
            return ResultCode.UNSUPPORTED;
        }
        try {
            // A non-null owner marks a failed search and is passed on as the callback's error.
            // Unlike the other two replies, the method then returns FAILED.
            final Contacts contacts = new Contacts((IntArrayMap)MatrixReader.deserialize(inputStream));
            if (contacts.getOwner() != null) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  Search Failed : " + contacts.getOwner());
                }
                CallbackDispatcher.getInstance().feedCallbackWithId(ResultCode.FAILED, contacts.getOwner(), 0);
                return ResultCode.FAILED;
            }
            final List members = contacts.getMembers();
            int resultCount = 0;
            // Null members count as zero results. Otherwise they are inserted into the provider
            // and their count is reported: for example, 12 members give a success callback with
            // 12.
            if (members != null) {
                getFeedProvider().insertSearchResults(members);
                resultCount = members.size();
            }
            CallbackDispatcher.getInstance().feedCallbackWithId(ResultCode.SUCCESS, null, resultCount);
            return ResultCode.SUCCESS;
        }
        catch (IOException ex) {
            return ResultCode.FAILED;
        }
    }
    
    /**
     * "*" deletes every item in the channel. Otherwise the comma-separated ids are parsed, and a
     * null parse result also falls back to deleting all. itemIds must not be null, because equals
     * is called on it.
     */
    public void deleteChannelItems(final String itemIds, final long channelId) {
        ArrayList list = null;
        if (!itemIds.equals("*")) {
            list = CommonUtils.parseIntList(itemIds, ",");
        }
        if (list == null) {
            this.deleteAllItems(channelId);
        }
        else {
            this.deleteSelectedItems(list, channelId);
        }
    }
    
    /**
     * True when at least one stored channel's feedLink matches the given link under LIKE. The link
     * is bound as an argument, and the cursor is closed in finally on every path.
     */
    private boolean feedLinkExists(final String feedLink) {
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(FeedChannelsContract.CONTENT_URI, new String[] { "_id" }, "feedLink LIKE ?", new String[] { feedLink }, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * The id is written straight into the selection text; being a long, it holds only digits and
     * an optional sign.
     */
    private boolean channelExists(final long channelId) {
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(FeedChannelsContract.CONTENT_URI, new String[] { "_id" }, "_id = " + channelId, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * An empty list returns at once. For each matching row of this channel, a mode-0 operation is
     * queued on the service task, and only then does the provider delete the rows. So the ids are
     * read while the rows still exist. If no row matches, the provider delete is skipped too.
     */
    private void deleteSelectedItems(final ArrayList itemIds, final long channelId) {
        if (itemIds.size() > 0) {
            final String selection = "channel_id=" + channelId + " AND _id IN " + CommonUtils.toSqlInList(itemIds);
            Cursor cursor = null;
            try {
                cursor = this.contentResolver.query(FeedItemsContract.CONTENT_URI, new String[] { "_id" }, selection, (String[])null, (String)null);
                if (cursor != null && cursor.getCount() > 0) {
                    final SyncCallback serviceTask = this.feedStore.getServiceTask((short)282);
                    // The channel id is narrowed to int, the width Z7FeedFolderId takes.
                    final int folderId = (int)channelId;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final int itemId = cursor.getInt(0);
                        serviceTask.executeWithMode(new Z7FeedFolderId(folderId, ""), new SyncItemIdentifier(this.dispatcher.getDbHelper(), itemId, folderId, -1, (short)282, this.storeId), (short)0);
                        cursor.moveToNext();
                    }
                    getFeedProvider().deleteItems(itemIds, channelId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Same sequence as deleteSelectedItems, but over every item in the channel, and the provider
     * delete receives null in place of an id list.
     */
    private void deleteAllItems(final long channelId) {
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(FeedItemsContract.CONTENT_URI, new String[] { "_id" }, "channel_id=" + channelId, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                final SyncCallback serviceTask = this.feedStore.getServiceTask((short)282);
                final int folderId = (int)channelId;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final int itemId = cursor.getInt(0);
                    serviceTask.executeWithMode(new Z7FeedFolderId(folderId, ""), new SyncItemIdentifier(this.dispatcher.getDbHelper(), itemId, folderId, -1, (short)282, this.storeId), (short)0);
                    cursor.moveToNext();
                }
                getFeedProvider().deleteItems(null, channelId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * A record that already carries a local id other than -1 is written at that id; otherwise -1
     * is passed to store 19. The returned id is stored back in the record so callers can read it
     * with getFolderLocalId. Any exception returns -1 and leaves the record as it was.
     */
    public int saveFolder(final EventRecord eventRecord) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "FeedDataStore->saveFolder()");
        }
        int folderLocalId = -1;
        if (getFolderLocalId(eventRecord) != -1) {
            folderLocalId = getFolderLocalId(eventRecord);
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "found FeedFolder id:" + getFolderLocalId(eventRecord));
            }
        }
        int localId;
        try {
            localId = this.dispatcher.getStore(19, this.feedStore.accountId).writeItem(folderLocalId, eventRecord);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Unable to Save Folder: " + eventRecord);
            }
            return -1;
        }
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Folder Saved to : " + localId);
        }
        setFolderLocalId(eventRecord, localId);
        return localId;
    }
    
    /**
     * Writes the record at its current local id. It succeeds only when writeItem returns exactly
     * 1, and an exception counts as failure.
     */
    public boolean updateFolder(final EventRecord eventRecord) {
        boolean updated = false;
        try {
            updated = (this.dispatcher.getStore(19, this.feedStore.accountId).writeItem(getFolderLocalId(eventRecord), eventRecord) == 1);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "Couldn't updateFeedFolder", ex);
            }
        }
        return updated;
    }
    
    /**
     * Deletes the channel through the provider. When no feed remains afterwards, the service
     * task's session is enabled. Any exception, including one from that step, yields false.
     */
    public boolean removeChannel(final long channelId) {
        boolean deleted;
        try {
            deleted = getFeedProvider().deleteChannel(channelId);
            if (!hasAnyFeeds()) {
                this.feedStore.getServiceTask((short)282).getSession().setEnabled(true);
            }
        }
        catch (Exception ex) {
            deleted = false;
        }
        return deleted;
    }
    
    /**
     * Returns null when store 19 has no such record or the read throws. A record that is found
     * gets localId stored in it, so later writes target the same entry.
     */
    public EventRecord getFolder(final int localId) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Getting Folder with id " + localId);
        }
        EventRecord eventRecord = null;
        try {
            eventRecord = (EventRecord)this.dispatcher.getStore(19, this.feedStore.accountId).readItem(localId);
            if (eventRecord == null) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "error. could not fetch folder with id " + localId);
                }
            }
            else {
            	setFolderLocalId(eventRecord, localId);
            }
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "Couldn't get folder from records localId=" + localId, ex);
            }
        }
        return eventRecord;
    }
    
    /**
     * -1 marks a record with no local id; saveFolder relies on that value to tell new records from
     * existing ones.
     */
    public static int getFolderLocalId(final EventRecord eventRecord) {
        return eventRecord.getInt(ResultCodes.LOCAL_ID, -1);
    }
    
    public static void setFolderLocalId(final EventRecord eventRecord, final int localId) {
        eventRecord.put(ResultCodes.LOCAL_ID, localId);
    }
    
    /**
     * Removes the id field so it no longer takes part in the record's serialized form, as
     * hashRequest needs.
     */
    public static void clearFolderLocalId(final EventRecord eventRecord) {
        eventRecord.remove(ResultCodes.LOCAL_ID);
    }
    
    /**
     * Same flow as saveFolder, but on store 20 for items; unlike saveFolder, it does not write the
     * returned id back into the profile.
     */
    public int saveFeedItem2(final Profile profile) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "FeedDataStore->saveFeedItem()");
        }
        int itemLocalId = -1;
        if (getFeedItemLocalId(profile) != -1) {
            itemLocalId = getFeedItemLocalId(profile);
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "found FeedItem id:" + getFeedItemLocalId(profile));
            }
        }
        int localId;
        try {
            localId = this.dispatcher.getStore(20, this.feedStore.accountId).writeItem(itemLocalId, profile);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Unable to Save Feed Item: " + profile);
            }
            return -1;
        }
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed Item Saved to : " + localId);
        }
        return localId;
    }
    
    /**
     * Same rule as updateFolder, for items in store 20: true only when writeItem returns exactly
     * 1.
     */
    public boolean updateFeedItem(final Profile profile) {
        boolean updated = false;
        try {
            updated = (this.dispatcher.getStore(20, this.feedStore.accountId).writeItem(getFeedItemLocalId(profile), profile) == 1);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "Couldn't updateFeedItem", ex);
            }
        }
        return updated;
    }
    
    /**
     * Returns true whenever deleteItem completes without throwing; the item is found by its local
     * id alone.
     */
    public boolean deleteFeedItem(final int folderId, final int itemLocalId) {
        boolean deleted = false;
        try {
            this.dispatcher.getStore(20, this.feedStore.accountId).deleteItem(itemLocalId);
            deleted = true;
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "Couldn't updateFeedItem", ex);
            }
        }
        return deleted;
    }
    
    public static int getFeedItemLocalId(final Profile profile) {
        return profile.getInt(ResultCodes.LOCAL_ID, -1);
    }
    
    public static void setFeedItemLocalId(final Profile profile, final int localId) {
        profile.put(ResultCodes.LOCAL_ID, localId);
    }
    
    public static void clearFeedItemLocalId(final Profile profile) {
        profile.remove(ResultCodes.LOCAL_ID);
    }
    
    // sdbm-style hash over the serialized map
    public static long hashRequest(final IntArrayMap map) {
        // Example with one byte of value 1: 1 + 5381·64 + 5381·65536 − 5381 = 352988220. Bytes are
        // signed, so 0xFF adds −1, and the long arithmetic wraps silently on overflow. If
        // serialize throws before the loop, 5381 is returned.
        long hash = 5381L;
        try {
            final byte[] bytes = MatrixReader.serialize(map);
            for (int length = bytes.length, i = 0; i < length; ++i) {
                // The shifts amount to multiplying by 65599, since 64 + 65536 − 1 = 65599, all
                // modulo 2^64.
                hash = bytes[i] + (hash << 6) + (hash << 16) - hash;
            }
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "While hashing IntArrayMap " + map + ":" + ex);
            }
        }
        return hash;
    }
    
    /**
     * Adds a folder: saves it to store 19, then returns its key (local id plus name) in
     * outFolderIds and a transport id in outTransports. The transport id is the start time in
     * milliseconds, or the content hash when no start time is set. A null valueItem or a failed
     * save returns FAILED and leaves both outputs untouched.
     */
    @Override
    public ResultCode sendRequestWithFiles(final SyncRequest syncRequest, final ValueItem valueItem, final SyncRequest[] outFolderIds, final SyncTransport[] outTransports) {
        if (valueItem != null) {
            final EventRecord folder = new EventRecord(valueItem);
            if (this.saveFolder(folder) != -1) {
                outFolderIds[0] = new Z7FeedFolderId(getFolderLocalId(folder), folder.getName());
                // The local id is removed before hashing, so the fallback id depends only on the
                // synced fields and not on the store slot.
                clearFolderLocalId(folder);
                outTransports[0] = new AndroidFeedFolderId((folder.getStartTime() != null) ? folder.getStartTime().getTime() : hashRequest(folder));
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientFeedSyncDataStore", "[Feed]  addFolder Suceeded.");
                }
                return ResultCode.SUCCESS;
            }
        }
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed]  addFolder returning Z7_E_FAIL");
        }
        return ResultCode.FAILED;
    }
    
    /**
     * Updates a folder. outUpdatedIds[0] echoes the incoming key, even when the update fails, and
     * a null valueItem succeeds with nothing written. The key's folder id becomes the record's
     * local id, so updateFolder writes over the existing entry.
     */
    @Override
    public ResultCode sendRequestWithResults(final SyncRequest syncRequest, final ValueItem valueItem, final SyncRequest[] outFolderIds, final SyncRequest[] outUpdatedIds, final SyncTransport[] outTransports) {
        outUpdatedIds[0] = syncRequest;
        if (valueItem != null) {
            final int folderId = ((Z7FeedFolderId)syncRequest).getFolderId();
            final EventRecord folder = new EventRecord(valueItem);
            setFolderLocalId(folder, folderId);
            try {
                if (!this.updateFolder(folder)) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.updateFolder] cannot update feed folder, returning Z7_E_FAIL");
                    }
                    return ResultCode.FAILED;
                }
                // Cleared before hashing for the same reason as in sendRequestWithFiles.
                clearFolderLocalId(folder);
                outTransports[0] = new AndroidFeedFolderId((folder.getStartTime() != null) ? folder.getStartTime().getTime() : hashRequest(folder));
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.updateFolder] returning Z7_E_FAIL", ex);
                }
                return ResultCode.FAILED;
            }
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Deletes a folder, accepting a failed removal when the channel is already gone; in that case
     * the success callback is sent too. Example: removeChannel false with channelExists false
     * gives SUCCESS and a callback, while false with true gives FAILED and no callback.
     */
    @Override
    public ResultCode sendRequest(final SyncRequest syncRequest) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientFeedSyncDataStore", "[Feed] Deleting Folder.");
        }
        final int folderId = ((Z7FeedFolderId)syncRequest).getFolderId();
        ResultCode resultCode;
        if (!this.removeChannel(folderId) && this.channelExists(folderId)) {
            resultCode = ResultCode.FAILED;
        }
        else {
            CallbackDispatcher.getInstance().feedIdCallback(folderId, ResultCode.SUCCESS, null);
            resultCode = ResultCode.SUCCESS;
        }
        return resultCode;
    }
    
    /**
     * NOT_FOUND covers both a missing record and a read error, since getFolder returns null for
     * both.
     */
    @Override
    public ResultCode sendRequestWithTypes(final SyncRequest syncRequest, final ValueItem[] outValues) {
        final EventRecord folder = this.getFolder(((Z7FeedFolderId)syncRequest).getFolderId());
        if (folder != null) {
            outValues[0] = folder;
            return ResultCode.SUCCESS;
        }
        return ResultCode.NOT_FOUND;
    }
    
    /**
     * Only logs and returns SUCCESS; the output arrays are not filled.
     */
    @Override
    public ResultCode sendNamedMessage(final String name, final ValueItem valueItem, final SyncRequest[] outFolderIds, final SyncRequest[] outUpdatedIds, final SyncTransport[] outTransports) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> updateFolder");
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Only logs and returns SUCCESS without touching any store.
     */
    @Override
    public ResultCode sendByName(final String name) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> deleteFolder");
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Adds an item. The channel must exist in the provider; the item's level is set to the folder
     * id and it is saved to store 20. On success the package flag is raised, and the outputs get a
     * transport id and an identifier built from the new local id. A null syncItemData returns
     * SUCCESS with nothing stored.
     */
    @Override
    public ResultCode sendWithItemsAndFiles(final SyncRequest syncRequest, final SyncItemData syncItemData, final SyncMessage[] outMessages, final SyncTransport[] outTransports) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> addItem");
        }
        if (syncItemData != null) {
            final int folderId = ((Z7FeedFolderId)syncRequest).getFolderId();
            if (!this.channelExists(folderId)) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.addItem] Invalid FolderId, returning Z7_E_FAIL");
                }
                return ResultCode.FAILED;
            }
            final Profile item = new Profile(syncItemData);
            item.setLevel(folderId);
            try {
                final int localId = this.saveFeedItem2(item);
                if (localId == -1) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.addItem] cannot save feed item, returning Z7_E_FAIL");
                    }
                    return ResultCode.FAILED;
                }
                // Raising the flag here makes the next firePackageProcessed broadcast.
                this.rebuildSyncCache();
                clearFeedItemLocalId(item);
                // LOCAL_ID and SYNC_STATE are stripped so the fallback hash covers only content
                // fields; the transport id otherwise comes from the birthday timestamp.
                item.remove(ResultCodes.SYNC_STATE);
                outTransports[0] = new AndroidFeedItemId((item.getBirthday() != null) ? item.getBirthday().getTime() : hashRequest(item));
                outMessages[0] = new SyncItemIdentifier(this.dispatcher.getDbHelper(), localId, folderId, -1, (short)282, this.storeId);
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.addItem] returning Z7_E_FAIL", ex);
                }
                return ResultCode.FAILED;
            }
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Updates an item. outMessages echoes the incoming message, whose native id must be the
     * Integer local id of the item in store 20. After a successful write the flag is raised, and
     * the transport id is recomputed from the birthday or the stripped content hash. A null
     * syncItemData returns SUCCESS with nothing written.
     */
    @Override
    public ResultCode sendFullMessage(final SyncRequest syncRequest, final SyncMessage syncMessage, final SyncItemData syncItemData, final SyncRequest targetRequest, final SyncMessage[] outMessages, final SyncTransport[] outTransports) {
        outMessages[0] = syncMessage;
        if (syncItemData != null) {
            final int folderId = ((Z7FeedFolderId)syncRequest).getFolderId();
            if (!this.channelExists(folderId)) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.addItem] Invalid FolderId, returning Z7_E_FAIL");
                }
                return ResultCode.FAILED;
            }
            final int itemLocalId = (Integer)((SyncItemIdentifier)syncMessage).getNativeId();
            final Profile item = new Profile(syncItemData);
            item.setLevel(folderId);
            setFeedItemLocalId(item, itemLocalId);
            try {
                if (!this.updateFeedItem(item)) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.updateItem] cannot update feed item, returning Z7_E_FAIL");
                    }
                    return ResultCode.FAILED;
                }
                this.rebuildSyncCache();
                item.remove(ResultCodes.LOCAL_ID);
                item.remove(ResultCodes.SYNC_STATE);
                outTransports[0] = new AndroidFeedItemId((item.getBirthday() != null) ? item.getBirthday().getTime() : hashRequest(item));
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.updateItem] returning Z7_E_FAIL", ex);
                }
                return ResultCode.FAILED;
            }
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Deletes the item at the message's native id and raises the package flag. A failed delete
     * returns FAILED without raising it.
     */
    @Override
    public ResultCode sendMessage(final SyncRequest syncRequest, final SyncMessage syncMessage) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> deleteItem");
        }
        if (!this.deleteFeedItem(((Z7FeedFolderId)syncRequest).getFolderId(), ((Integer)((SyncItemIdentifier)syncMessage).getNativeId()).intValue())) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientFeedSyncDataStore", "[Feed.deleteItem] cannot delete feed item, returning Z7_E_FAIL");
            }
            return ResultCode.FAILED;
        }
        this.rebuildSyncCache();
        return ResultCode.SUCCESS;
    }
    
    /**
     * Only logs and returns SUCCESS, leaving outMessages and outTransports unset.
     */
    @Override
    public ResultCode sendNamedRequestWithData(final SyncRequest syncRequest, final String name, final SyncItemData syncItemData, final SyncMessage[] outMessages, final SyncTransport[] outTransports) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> updateItem (String identifier)");
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Only logs and returns SUCCESS.
     */
    @Override
    public ResultCode sendNamedRequest(final SyncRequest syncRequest, final String name) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> deleteItem( , String)");
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Only logs and returns SUCCESS without filling outItems.
     */
    @Override
    public ResultCode sendMessageBatch(final SyncRequest syncRequest, final SyncMessage syncMessage, final SyncItemData[] outItems) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> getItem");
        }
        return ResultCode.SUCCESS;
    }
    
    /**
     * Returns false only when the result is both an error and deferred; any other outcome, plain
     * errors included, returns true.
     */
    @Override
    public boolean checkSyncItem(final SyncRequest syncRequest, final SyncMessage syncMessage, final SyncItem syncItem, final ResultCode resultCode) {
        if (ResultCode.isError(resultCode) && ResultCode.isDeferred(resultCode)) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> itemDataDeliveryNotif: Return false");
            }
            return false;
        }
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> itemDataDeliveryNotif: Return true.");
        }
        return true;
    }
    
    /**
     * Only logs the package type and the result.
     */
    @Override
    public void setPropertyWithStatus(final short packageType, final Object data, final ResultCode resultCode) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> packageDataDeliveryNotification. Pkg [" + packageType + "] Res: " + resultCode);
        }
    }
    
    /**
     * Removes every feed through the provider and returns SUCCESS; unlike flushStore, it leaves
     * initialized set.
     */
    @Override
    public ResultCode getSyncState() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientFeedSyncDataStore", "Feed -> ResetData");
        }
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "Z7ClientFeedSyncDataStore.deleteDataStore");
        }
        getFeedProvider().deleteAllFeeds();
        return ResultCode.SUCCESS;
    }
    
    /**
     * Also removes all feeds, then clears initialized so the next initialize call reloads
     * feedStore from dataStoreInfo.
     */
    @Override
    ResultCode flushStore() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientFeedSyncDataStore", "Feed -> deleteDataStore");
        }
        getFeedProvider().deleteAllFeeds();
        this.initialized = false;
        return ResultCode.SUCCESS;
    }
    
    /**
     * Returns SUCCESS without filling outItems.
     */
    @Override
    public ResultCode findItemByName(final String name, final SyncMapItem[] outItems) {
        return ResultCode.SUCCESS;
    }
    
    /**
     * Returns false without a query when there is no primary account (id 0 or less). Otherwise it
     * returns true if any channel row exists, using the application's content resolver since no
     * instance is at hand.
     */
    public static boolean hasAnyFeeds() {
        if (UnsharedCommon.getPrimaryAccountId() <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = Z7App.getInstance().getContentResolver().query(FeedChannelsContract.CONTENT_URI, new String[] { "_id" }, (String)null, (String[])null, (String)null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
   
}

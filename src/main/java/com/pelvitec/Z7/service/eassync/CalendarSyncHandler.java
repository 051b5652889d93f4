/*
 * Connects one account's calendar folders to the server, building on EasSyncHandlerBase. Item
 * changes passed to executeAsync go to the base class. The exception is an item whose payload uid
 * has a meeting response still pending on the server: that item is answered by queuing a
 * meeting-response task instead. For upload, addPendingChanges walks the transaction log, fetches
 * item data that is missing, and converts each item into a SyncContent. It also records each item
 * in pendingChanges by server id, so that removePendingItem, removePendingItems and reset can
 * later drop the sent changes from the log. Several base-class calls run inside synchronized
 * (syncMap), and sync key, options and server responses are delegated to a CalendarSyncManager.
 */
package com.pelvitec.Z7.service.eassync;

import android.util.Log;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eas.account.CalendarSyncManager;
import com.pelvitec.Z7.service.eas.account.SimpleTask;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.store.EventStore;
import com.pelvitec.Z7.service.eas.sync.PendingMeetingResponse;
import com.pelvitec.Z7.service.eas.sync.ResponseState;
import com.pelvitec.Z7.service.eas.convert.EventConverter;
import com.pelvitec.Z7.service.persistence.MeetingRequestHelper;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.MeetingResponseListener;
import com.pelvitec.eas.log.LogLevel;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.MeetingResponse;
import com.pelvitec.eas.model.MeetingUserResponse;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.e.task.MeetingResponseTask;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncSession;
import com.pelvitec.sync2.SyncService;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemResult;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMapProcessor;
import com.pelvitec.sync2.SyncObserver;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.TxLogManager;
import com.pelvitec.sync2.ValueItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class CalendarSyncHandler extends
        EasSyncHandlerBase
{
    /**
     * Key store shared with the account. It links local sync ids to server ids and uids through
     * addMapping, getGuid, getServerKey, getLocalKeyForGuid and removeByServerKey.
     */
    private KeyMapper serverIdMap;
    /**
     * Pending meeting responses, loaded by uid. The uid is the item payload bytes turned into a
     * String.
     */
    private EventStore meetingStore;
    
    /**
     * Maps server id (or the new event uid, for adds) to the logged SyncItem that was put into the
     * last SyncContent. addPendingChanges replaces it with a fresh map on every call, so it only
     * describes the most recent batch.
     */
    private Map pendingChanges;
    /**
     * Supplies the sync key and sync settings, and applies server sync responses for the calendar
     * folders.
     */
    private final CalendarSyncManager folderState;
    public CalendarSyncHandler(EasAccount account, ClientCore clientCore, TaskScheduler taskScheduler, short serviceId, SyncObserver results, SyncService syncService, SyncSession config, TxLogManager logManager, boolean initialSyncDone )
    {
        super(account, clientCore, taskScheduler, serviceId, results, syncService, config, logManager, initialSyncDone);
        pendingChanges = new HashMap();
        
        folderState = new CalendarSyncManager(account, this);
        
        // The key store and the meeting store both come from the same object returned by
        // sendPendingTransmissions(), so the mappings written here are the ones the account itself
        // sees.
        serverIdMap = account.sendPendingTransmissions().getKeyStore();
        meetingStore = account.sendPendingTransmissions().getMeetingRequests();
    }

    /**
     * The enabled flag is not read. The call only triggers getStatus for its side effect of
     * requesting a calendar sync, and the result is always false.
     */
    @Override
    public synchronized boolean applyFlag( final boolean enabled )
    {
        getStatus();
        return false;
    }

    /**
     * Despite its name, this asks the sync adapter to sync every calendar-type folder, unless the
     * account status is 4 or a relogin is flagged for service 257. It returns OK in both cases, so
     * callers cannot tell whether a sync was requested.
     */
    @Override
    public synchronized ResultCode getStatus()
    {
        if ( Z7Logger.isLoggable( Level.FINE ) )
        {
            Z7Logger.log( Level.FINE, "SDSyncContentHandlerImpl",
                          "checkForUpdates" );
        }
        if ( getSyncContext().accountStatus == 4 || getSyncContext().isServiceRelogin( (short) 257 ) )
        {
            if ( Z7Logger.isLoggable( Level.INFO ) )
            {
                Z7Logger.log( Level.INFO,
                              "SDSyncContentHandlerImpl",
                              "Not sending data, relogin pending or service is paused" );
            }
        }
        else
        {
            List items = getSyncContext().sendPendingTransmissions().getFolders().getFoldersByType(SyncFolderType.Calendar);
            getSyncContext().releaseSyncAdapter().syncItemList(items);
        }
        return ResultCode.OK;
    }
    
    private static final Integer SYNC_ADD = Integer.valueOf(1);
    private static final Integer SYNC_CHANGE = Integer.valueOf(6);
    private static final Integer SYNC_DELETE = Integer.valueOf(7);

    /**
     * Resolves a message to its integer id in the sync map, using a one-element array as the
     * out-parameter. It returns null when the lookup does not report success, which callers treat
     * as "not mapped yet".
     */
    private Integer getSyncId(SyncMessage localId)
    {
        int[] syncId = new int[1];
        if (ResultCode.isSuccess(syncMap.lookupItemId( localId, syncId )))
        {
            return Integer.valueOf(syncId[0]);
        }
        return null;
    }

    /**
     * Before the base class stores the item, makes sure it has a payload. The payload doubles as
     * its server id and uid. If there is none, bytes from the cache manager are set as the
     * payload.
     */
    @Override
    public ResultCode executeWithFilter( SyncRequest itemId, SyncMessage origItemId, SyncTransport xportProgress, SyncMessage mappedItemId, SyncItemData data, int changeType )
    {
        CalendarEntry item = new CalendarEntry(data);
        byte[] key = item.getPayload();
        
        if (key == null) {
            key = getSyncContext().getCacheManager().getBytes2();
            item.setPayload(key);
        }
        
        // Calls super.executeAsync directly, so the meeting-response check in this class's
        // executeAsync is bypassed for this path.
        super.executeAsync(itemId,  origItemId, xportProgress, mappedItemId, item, changeType);
        
        // The sync id is looked up after the base call, which is expected to have created the
        // mapping. The payload string is then registered as its server id. The String is built
        // with the platform charset, the same way getMeetingResponse turns the payload into a uid.
        Integer localId = getSyncId(origItemId);
        String serverId = new String(key);
        serverIdMap.addMapping(null, localId, serverId);
        
        return ResultCode.OK;
    }
    
    /**
     * Creates a sync-map entry for an item that has none. The new id comes from getLatestChangeId
     * and is written to syncId[0], which the caller reads back as the item's sync id. Returns
     * ID_FAILED, LOOKUP_FAILED, the addItem error, or OK.
     */
    private ResultCode mapNewItem( SyncRequest itemId, SyncMessage localKey, SyncTransport xportProgress, SyncMessage mappedItemId, int syncId[])
    {
        syncMap.getLatestChangeId(syncId);
        Integer actual = syncId[0];
        
        if (actual == null)
        {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "EasCalendarSyncContentHandler",
                              "Failed to generate sync Id for new item" );
            }
            return ResultCode.ID_FAILED;
        }
        
        if (mappedItemId == null)
        {
            // fall back to the local key when no mapped key is given
            mappedItemId = localKey;
        }
        
        int[] folderId = new int[1];
        // itemId must resolve to a folder id. The new entry is filed under that folder, and a
        // failed lookup returns without logging.
        if (ResultCode.isError(syncMap.lookupDetailedId(itemId, folderId)))
        {
            return ResultCode.LOOKUP_FAILED;
        }
        
        // handle concurrency
        synchronized (syncMap)
        {
            // The message type recorded for the entry is taken from mappedItemId, which by this
            // point is never null because of the fallback above.
            ResultCode retval =
                        syncMap.addItem( folderId[0], actual.intValue(), mappedItemId, xportProgress, mappedItemId.getMessageType() );
            if (ResultCode.isError(retval))
            {
                if ( Z7Logger.isLoggable( Level.SEVERE ) )
                {
                    Z7Logger.log( Level.SEVERE, "EasCalendarSyncContentHandler",
                                  "Failed to map new item (localId:'" + localKey.getDescription() + "')" );
                }
                return retval;
            }
        }
        return ResultCode.OK;
    }

    /**
     * Routes an item by its payload uid. If the meeting store holds a response for that uid in
     * state SERVER_RESPONSE_PENDING, the item's category is sent as the meeting reply. Otherwise
     * the change is applied through the base class.
     */
    @Override
    public ResultCode executeAsync(SyncRequest itemId, SyncMessage origItemId, SyncTransport xportProgress,
            SyncMessage mappedItemId, SyncItemData data, int changeType)
    {
        CalendarEntry item = new CalendarEntry(data);
        
        PendingMeetingResponse meetingResponse = null;

        meetingResponse = getMeetingResponse(item);
        
        if (meetingResponse != null && meetingResponse.getState() == ResponseState.SERVER_RESPONSE_PENDING)
        {
            // The category value is passed as the response code; sendMeetingResponse maps 3, 4 and
            // 5 to accepted, declined and tentative.
            return sendMeetingResponse(itemId, origItemId, xportProgress, mappedItemId, meetingResponse, item.getCategory());
        } else
        {
            return applyItemChange(origItemId, itemId, xportProgress, mappedItemId, data, changeType);
            
        }
    }

    /**
     * Takes origItemId and itemId in the opposite order from executeAsync and restores the
     * base-class order before the call. The call itself runs while holding the syncMap lock.
     */
    private ResultCode applyItemChange(SyncMessage origItemId,
            SyncRequest itemId, SyncTransport xportProgress,
            SyncMessage mappedItemId, SyncItemData data, int changeType) {
        synchronized (syncMap)
        {
            return super.executeAsync(itemId, origItemId, xportProgress, mappedItemId, data, changeType);
        }
    }

    /**
     * Returns null when the item has no payload. Otherwise it returns whatever the meeting store
     * loads for the payload-derived uid.
     */
    private PendingMeetingResponse getMeetingResponse(
            CalendarEntry item) {
        PendingMeetingResponse meetingResponse;
        byte[] meetingData = item.getPayload();
        
        if (meetingData != null)
        {
            String uid = new String(meetingData);
            meetingResponse = meetingStore.load(uid);
            
        } else
        {
            meetingResponse = null;
        }
        return meetingResponse;
    }

    /**
     * Sends a meeting response to the server for a pending meeting request.
     */
    private ResultCode sendMeetingResponse(SyncRequest itemId,
            SyncMessage origItemId, SyncTransport xportProgress,
            SyncMessage mappedItemId, PendingMeetingResponse pendingResponse, Integer response)
    {
        // Remains OK unless a mapping has to be created and that fails; the queued server call
        // does not affect the returned code.
        ResultCode retval = ResultCode.OK;
        Integer syncId = getSyncId(origItemId);
        if (syncId == null) {
            
            // for meeting requests, it could be the case we don't have a mapping yet
            int[] mappedId = new int[1];
            // The new id is written into mappedId[0] and used below as the local key for the uid
            // mapping.
            retval = mapNewItem(itemId, origItemId, xportProgress, mappedItemId, mappedId);
            if (ResultCode.isError(retval))
            {
                return retval;
            }
            syncId = mappedId[0];
        }
        if (pendingResponse.getState() == ResponseState.SERVER_RESPONSE_PENDING)
        {
            Log.i("EasCalendarSyncContentHandler", "Sending meeting response status: " + response + " to Exchange for collectionId: " + pendingResponse.getCollectionId() + " requestId: " + pendingResponse.getRequestId() + " uid: " + pendingResponse.getUid());
            
            // keep this in place, in case we are called multiple times for the same response
            pendingResponse.setState(ResponseState.RESPONSE_SENT);
            
            // The state is persisted before the task is queued. A later executeAsync for the same
            // item then loads RESPONSE_SENT and goes to applyItemChange instead of replying again.
            meetingStore.update(pendingResponse );
            
            MeetingResponse resp = new MeetingResponse();
            resp.setCollectionId(pendingResponse.getCollectionId());
            resp.setRequestId(pendingResponse.getRequestId());
            
            // Codes other than 3, 4 and 5 keep this tentative default, so for example a category
            // of 0 is sent as tentative.
            MeetingUserResponse acceptance = MeetingUserResponse.TENTATIVE;
            
            // The Integer is unboxed by the switch, so response must not be null.
            switch (response)
            {
            case 3:
                acceptance = MeetingUserResponse.ACCEPTED;
                
                break;
            case 4:
                acceptance = MeetingUserResponse.DECLINED;
                
                break;
            case 5:
                acceptance = MeetingUserResponse.TENTATIVE;
                
                break;
            default:
                break;
            }
            
            if (acceptance != MeetingUserResponse.DECLINED)
            {
                // map the meeting uid to this item if it has no mapping yet
                int id = serverIdMap.getLocalKeyForGuid(pendingResponse.getUid()).intValue();
                if (id == 0) {
                    serverIdMap.addMapping("T" + pendingResponse.getRequestId(), syncId, pendingResponse.getUid());
                }
            }
            resp.setUserResponse(acceptance);
            
            ExchangeService adapter = getSyncContext().createSyncAdapter();
            MeetingResponseListener listener = getSyncContext().getResponseHandlers().getMeetingListener();
            MeetingResponseTask task = new MeetingResponseTask(adapter, listener,pendingResponse.getUid(), resp);
            
            // enqueue it
            new SimpleTask(getSyncContext(), task).enqueue();
        } else
        {
            Log.i("EasCalendarSyncContentHandler", "Skipping change for item waiting for response to meeting response collectionId: " + pendingResponse.getCollectionId() + " requestId: " + pendingResponse.getRequestId() + " uid: " + pendingResponse.getUid());
        }
        return retval;
    }

    /**
     * Handles a delete. Unmapped items are only logged and reported as OK. A mapped item whose
     * deleted entry cannot be found in the calendar store returns NOT_FOUND, and the base class is
     * never asked to delete it.
     */
    @Override
    public ResultCode execute( SyncRequest itemId, SyncMessage cursor )
    {
        Integer syncId = getSyncId(cursor);
        if ( syncId != null )
        {
            CalendarEntry item = getSyncContext().getCalendarStore().findDeleted(getSyncContext().getNativeAccount().name, cursor.getDescription() );
            if (item == null) {
                return ResultCode.NOT_FOUND;
            }
            // when the user is the organizer, notify the attendees
            if (item.getOrganizer() != null && getSyncContext().email.equals(item.getOrganizer().getType()))
                
            {
                // use the cached server id as payload, if there is one
                String cacheKey = serverIdMap.getGuid(syncId);
                if (cacheKey != null)
                {
                    item.setPayload(cacheKey.getBytes());
                }
                
                // Every attendee of the deleted entry goes into the list. It is passed with the
                // value 2 to the meeting-request helper, together with the entry, which now
                // carries the cached server id as payload when one is known.
                List sentTo = new LinkedList();
                
                for (int j = 0; j < item.getAttendeeCount(); j++) {
                    sentTo.add(item.getAttendee(j));
                }
                MeetingRequestHelper.sendMeetingRequest(item, sentTo, 2, getSyncContext());
            }
            
            synchronized (syncMap) {
                super.execute(itemId, cursor);
            }
        }
        else
        {
            if ( Z7Logger.isLoggable( Level.INFO ) )
            {
                Z7Logger.log( Level.INFO,
                              "EasCalendarSyncContentHandler",
                              "Ignore DELETE for unmapped item (local_id:'" + cursor.getDescription() + "')" );
            }
        }
        return ResultCode.OK;
    }
    @Override
    public synchronized SyncItemResult openSessionWithOptions(
            Object id, SyncItem syncItem, SyncMapItem syncMapData)
    {
        // The two change counters are crossed: the remote change count takes the local change count and
        // the local change count becomes the remote count plus one, e.g. remote count 4 gives 5.
        syncItem.setRemoteChangeCount(syncMapData.getLocalChangeCount());
        // The sum is narrowed to short, so a remote count of 32767 wraps to -32768.
        syncItem.setLocalChangeCount((short)(syncMapData.getRemoteChangeCount() + 1));
        return super.openSessionWithOptions(id, syncItem, syncMapData);
    }
    
    /**
     * Fills content from the outgoing change log (log 0) and rebuilds pendingChanges. Adds and
     * changes whose sync-map entry is gone or flagged for delete are dropped from the log. Missing
     * item data is fetched before the change is queued. On return, canSendMore[0] tells whether
     * the log still holds changes in state 1. A fetch error other than NOT_FOUND aborts the loop,
     * but items already added to content stay there.
     */
    public ResultCode addPendingChanges( boolean[] canSendMore, SyncContent content )
    {
        SyncMapProcessor mapProcessor = getConfig();
        TxLogManager txLogManager = getCredentials();
        
        int[] pending = { 0 };

        //
        // notice that we are clearing all previous pending items! 
        //
        pendingChanges = new HashMap();
        ResultCode res = ResultCode.OK;
        final boolean canSendAll = true;
        // The log is copied into an array, so removeChange calls inside the loop do not alter what
        // is being iterated.
        IntArrayMap[] results = (IntArrayMap[]) txLogManager.getLog2((short) 0).toArray(new IntArrayMap[0]);
        
        for ( int ii = 0, l = results.length; ii < l; ii++ )
        {
            int updateType;
            SyncMapItem mapItem;
            SyncItem changeData = (SyncItem) results[ii].get2(ResultCodes.CHANGE);
            
            if ( changeData == null )
            {
                if ( txLogManager.hasChangeWithState((short) 0, 1) )
                {
                    LoggerRegistry.getDefaultLogger().error(
                            "EasCalendarSyncContentHandler",
                            "ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention" );
                }
                // A null change ends the loop rather than skipping one entry; later entries wait
                // for the next call.
                break;
            }


            // if local change, check if the id has already been deleted
            // if so, we simply remove the change
            // (update types: 1 = add, 2 = change, 3 = delete)
            updateType = changeData.getUpdateType();
            if (updateType == 1 || updateType == 2)
            {
                mapItem = mapProcessor.getSyncMapItem( changeData.getId() );
                if ( mapItem != null && !mapItem.isDeleteFlagged() )
                {
                    SyncItemData item = changeData.getItemData();
                    // fetch the data of adds without flagged data and of changes without data
                    if ((updateType == 1 && ((item == null ||
                            !item.isFlagBitSet())))
                            || (updateType == 2 && item == null)) {
                        
                        SyncMessage[] local = new SyncMessage[1];
                        // On failure the change cannot be resolved to a native item. It is removed
                        // from the log, and res is reset so that an earlier failure does not leak
                        // into the final result.
                        ResultCode ideRes = mapProcessor.lookupNativeKey(
                                changeData.getId(), local);
                        if (ResultCode.isError(ideRes)) {
                            LoggerRegistry
                                    .getDefaultLogger()
                                    .error(
                                            "EasCalendarSyncContentHandler",
                                            "Missing local id map for item add, removing from change log");
                            txLogManager.removeChange(
                                    (short) 0, changeData, pending[0]);
                            res = ResultCode.OK; // continue with next item
                            continue;
                        }
                        SyncMessage nativeKey = local[0];
                        
                        // Type 1 keys are read directly as a request with types. Any other key is
                        // read through a batch on its parent folder, which must first resolve to a
                        // detailed key.
                        if (nativeKey.getMessageType() == 1) {
                            ValueItem[] outItem = new ValueItem[1];
                            
                            res = getMetadata().sendRequestWithTypes(
                                    (SyncRequest) nativeKey, outItem);
                            
                            item = outItem[0];
                        }
                        else {
                            SyncRequest[] syncRequest = new SyncRequest[1];
                            SyncItemData[] outData = new SyncItemData[1];
                            
                            res = mapProcessor.lookupDetailedKey(
                                    changeData.getParentFolderId(),
                                    syncRequest);
                            if (!ResultCode.isError(res)) {
                                res = getMetadata().sendMessageBatch(
                                        syncRequest[0], nativeKey, outData);
                                item = outData[0];
                            }
                        }
                        if (ResultCode.isError(res) || item == null) {
                            // Only NOT_FOUND, or OK with null data, reach the cleanup below. Any
                            // other error ends the whole call with that code.
                            if (!res.equals(ResultCode.NOT_FOUND) && !res.equals(ResultCode.OK))
                            {
                                LoggerRegistry
                                        .getDefaultLogger()
                                        .warn("EasCalendarSyncContentHandler",
                                                "Failed to retrieve item data: " + res);
                                return res; // exit with error
                            }
                            if (!res.equals(ResultCode.OK))
                            {
                                LoggerRegistry
                                        .getDefaultLogger()
                                        .debug( "EasCalendarSyncContentHandler",
                                                "Item that was reported as changed / new was no longer present. Ignoring.");
                            } else {
                                // no data present
                                LoggerRegistry
                                        .getDefaultLogger()
                                        .error(
                                                "EasCalendarSyncContentHandler",
                                                "Missing data for item add, removing from change log");
                            }
                            
                            // Dropping the change from both the log and the map processor keeps
                            // the two in step. Otherwise the map would keep a pending count for a
                            // change that will never be sent.
                            txLogManager.removeChange(
                                    (short) 0, changeData, pending[0]);
                            // also remove it from the sync map processor
                            mapProcessor.completeRemotePending(changeData.getId(), changeData.getLocalChangeCount(), changeData.getRemoteChangeCount());
                            
                            res = ResultCode.OK; // continue with next item
                            continue;
                        }

                        // set the data on a copy, the logged change itself stays unmodified
                        changeData = new SyncItem((IntArrayMap) changeData.clone());
                        changeData.setItemData(item);

                    }
                    // setTimeout(1) follows every queued change, both here and for deletes below.
                    addPendingChange(content, changeData, updateType);
                    setTimeout(1);
                    
                }
                else 
                {
                    LoggerRegistry
                            .getDefaultLogger()
                            .info(
                                    "EasCalendarSyncContentHandler",
                                    "Item that was reported as changed / new has already been deleted. Ignoring.");
                    txLogManager.removeChange(
                            (short) 0, changeData, pending[0]);
                    // also remove it from the sync map processor
                    mapProcessor.completeRemotePending(changeData.getId(), changeData.getLocalChangeCount(), changeData.getRemoteChangeCount());
                }
            }
            else
            {
                // Deletes, and any update type other than 1 or 2, skip the map checks and go
                // straight to addPendingChange.
                addPendingChange(content, changeData, updateType);
                setTimeout(1);
            }
        }
        boolean hasChanges = txLogManager.hasChangeWithState((short) 0, 1);
        // Because canSendAll is fixed at true, the flag equals hasChanges: more to send only if
        // state-1 changes remain in the log.
        canSendMore[0] = !canSendAll || hasChanges;
        LoggerRegistry.getDefaultLogger().debug("EasCalendarSyncContentHandler", "addPendingChanges, bOutMoreToSend[0]=" + canSendMore[0] + " canSendAll="+canSendAll + " txLog.hasChanges="+hasChanges 
                );
        
        return res;
    }

    /**
     * Turns one logged change into an entry in content and records it in pendingChanges. A change
     * or delete with no known server id cannot be addressed on the server, so it is dropped from
     * the log instead of being sent.
     */
    private void addPendingChange(SyncContent content, SyncItem changeData,
                                  int updateType) {
        String serverId = serverIdMap.getServerKey(Integer.valueOf(changeData.getId()));
        if (LoggerRegistry.getDefaultLogger().isEnabled(LogLevel.D))
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Adding item (itemId:");
            msg.append(changeData.getId());
            msg.append(", serverId:");
            msg.append(serverId);
            msg.append(", updateType:");
            msg.append(updateType);
            msg.append(") to pending log");
            LoggerRegistry.getDefaultLogger().debug("EasCalendarSyncContentHandler", msg.toString());
        }
        
        if (serverId == null && updateType != 1) {
            // change or delete of an unmapped item
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
            {
                Z7Logger.log( Level.SEVERE, "SDSyncContentHandlerImpl", 
                              "Local change/delete for unmapped item (localId:" + changeData.getId() + ") -> removing from log"  );
            }
            // serverId is null here, so removeFromLog only removes the log entry and leaves the
            // key store untouched.
            removeFromLog(serverId, changeData);
        }
        else
        {
	        if (updateType == 3)
	        {
	            // deleted items are sent by their server id
	            content.addDeletedServerId( serverId );
	        }
	        else
	        {
	            CalendarEvent res = new CalendarEvent();
	            // Adds and changes are converted from the stored calendar entry into a
	            // CalendarEvent, using the account email.
	            EventConverter.convertIncoming(new CalendarEntry(changeData.getItemData()), res, getSyncContext().email);
	            if (updateType == 1)
	            {
	                // remember that a newly added subject has been assigned
	                // a temporary id, which will be use as the new server id
	                serverId = res.getUid();
	                content.addNewItem( res );
	            } else if (updateType == 2)
	            {
	                res.setServerId( serverId );
	                content.addUpdatedItem( res );
	            }
	        }
            // we keep a reference to the fetched item, so that we can later
            // (after we have written to the server) update the maps 
            pendingChanges.put(serverId, changeData);
        }
    }
    
    /**
     * Looks up the change recorded under this server id and removes it from the log. An unknown id
     * finds null, and removeFromLog then does nothing. The entry stays in pendingChanges until the
     * next addPendingChanges.
     */
    public void removePendingItem( String itemId )
    {
        removeFromLog(itemId, (SyncItem) pendingChanges.get(itemId));
    }

    /**
     * Removes a sent or rejected change from the log; null data is ignored. For a delete with a
     * known server id, the key-store mapping is dropped too, so the server id no longer resolves.
     */
    private void removeFromLog( String itemId, SyncItem data ) {
        if (data != null) {
            if (LoggerRegistry.getDefaultLogger().isEnabled(LogLevel.D))
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Removing item (itemId:");
                msg.append(data.getId());
                msg.append(", serverId:");
                msg.append(itemId);
                msg.append(", updateType:");
                msg.append(data.getUpdateType());
                msg.append(") from pending log");
                LoggerRegistry.getDefaultLogger().debug("EasCalendarSyncContentHandler", msg.toString());
            }
            
            getCredentials().removeChange((short) 0, data, 0 );
            if (data.getUpdateType() == 3 && itemId != null)
            {
                // drop the server id mapping of a deleted item
                serverIdMap.removeByServerKey(itemId);
            }
        }
    }

    @Override
    public void reset()
    {
        // Passing null removes every change recorded in the last batch from the log.
        removePendingItems( null );
    }
    
    /**
     * Removes the logged changes of the last batch, except those whose server ids are in
     * exceptForList. For example, pending {a, b, c} with exceptions {b} removes a and c. With
     * null, the live key set is iterated; pendingChanges is not modified in the loop.
     */
    public void removePendingItems( Set exceptForList )
    {
        Set keys;
        if ( exceptForList == null )
        {
            keys = pendingChanges.keySet();
        }
        else
        {
            keys = new HashSet( pendingChanges.keySet() );
            keys.removeAll( exceptForList );
        }
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            String serverId = (String)i.next();
            removeFromLog( serverId, (SyncItem)pendingChanges.get(serverId) );
        }
    }

    @Override
    public SyncContent buildSyncResponse(Folder folder) {
        SyncContent res = new SyncContent();

        // The batch is built while holding the syncMap lock so map updates from other handler
        // calls cannot interleave. The more-to-send flag is discarded.
        synchronized (syncMap) {
            addPendingChanges(new boolean[1], res);
        }

        return res;
    }

    @Override
    public SyncProperties getSyncOptions() {
        return folderState.getSyncSettings();
    }
    @Override
    public String getSyncKey(Folder folder) {
        return folderState.getSyncKey(folder);
    }

    /**
     * Applying the response, including any new sync key, is left entirely to the
     * CalendarSyncManager.
     */
    @Override
    protected void handleSyncResult(Folder localFolder, SyncResponse response) {
        folderState.applyResponse(localFolder, response);
        
    }

}

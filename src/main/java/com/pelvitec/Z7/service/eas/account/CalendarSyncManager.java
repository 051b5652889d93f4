/*
 * Applies an Exchange ActiveSync sync response for one calendar folder to the device's calendar
 * store, and builds the calendar sync settings. applyResponse first settles the server's verdicts
 * on changes the device sent (collectFailedIds). It then writes the server's adds, changes and
 * deletes through the handler's openSession call, using the KeyMapper that links server ids and
 * event GUIDs to local integer keys. Last, it stores the folder's new sync key in the KeyStore.
 * Items that fail to apply are collected as text and logged together; they do not stop the run.
 * getSyncSettings reads the filter and truncation values from the settings connector obtained with
 * key 257.
 */
package com.pelvitec.Z7.service.eas.account;

import android.util.Log;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eassync.CalendarSyncHandler;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.convert.EventConverter;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.keys.KeyStore;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.eas.model.BasicResponse;
import com.pelvitec.eas.model.ClientIdResponse;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.settings.SettingsOperations;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncRangeInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Handles synchronization of folder contents for calendar folders
 */
public class CalendarSyncManager {

    /**
     * Account whose settings connector supplies the filter and truncation values in
     * getSyncSettings.
     */
    private EasAccount                  service;
    /**
     * Handler that writes local calendar items (openSession), reads them (getMetadata, getConfig)
     * and removes entries from the pending change list.
     */
    private final CalendarSyncHandler   syncClient;
    /**
     * Links server ids and GUIDs to local integer keys; the reference is fixed in the constructor.
     */
    private KeyMapper                   keyMapper;
    /**
     * Sync keys indexed by folder server id, read by getSyncKey and written at the end of
     * applyResponse.
     */
    private KeyStore                    syncState;
    /**
     * Codes compared with the status of each add or change result: 1 is treated as success, 6 as
     * rejected by the server, 7 as a conflict the server wins.
     */
    private static final Integer        STATUS_ADDED        = 1;
    private static final Integer        STATUS_REJECTED     = 6;
    private static final Integer        STATUS_CONFLICT     = 7;

    /**
     * Both key stores are taken from the account once, here, and the same references are used for
     * the lifetime of this manager.
     */
    public CalendarSyncManager(final EasAccount easAccount, final CalendarSyncHandler client) {
        super();
        service = easAccount;
        syncClient = client;
        keyMapper = easAccount.sendPendingTransmissions().getKeyStore();
        syncState = easAccount.sendPendingTransmissions().getSyncKeyMap();
    }

    /**
     * Order matters: the outcomes of local changes are settled before server content is written,
     * and the sync key is stored last, after all items have been tried.
     */
    public void applyResponse(final Folder folder, final SyncResponse response) {
        SyncResponses changes = response.getChanges();
        // With no outcomes reported for sent changes, the whole pending list is reset; otherwise
        // every item but those that failed with an unexpected status is dropped from it.
        if (changes.isEmpty()) {
            syncClient.reset();
        } else {
            syncClient.removePendingItems(this.collectFailedIds(changes));
        }

        // Content can be null; then only the change outcomes and the sync key are processed.
        SyncContent messages = response.getContent();
        List<String> failures = new LinkedList<String>();
        if (messages != null) {
            if (messages.hasChanges()) {
                // addItems writes the unmapped new items itself and appends any write failures to
                // the shared failures list.
                Collection<CalendarEvent> failed = this.addItems(messages.getNewItems(), failures);
                // new items whose server id is already mapped are applied as changes instead
                messages.getUpdatedItems().addAll(failed);
                // Changes run before deletes, so an item that is both changed and deleted in one
                // response is written first and then removed.
                this.changeItems(messages.getUpdatedItems(), failures);
                this.deleteItems(messages.getDeletedItems(), failures);
            }
        }
        // Failures are only logged here; they never stop the sync key from being stored.
        if ((failures.size() > 0) && Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "CalendarSyncManager",
                    "Failed to apply server changes:\n" + failures);
        }
        // The key is stored even if some items failed, so those server changes are not resent.
        syncState.putKey(folder.getServerId(), response.getKey());
    }

    /**
     * It creates and fills up the set of failed items to timely update its state
     *
     * @param changes
     * @return
     */
    public Set collectFailedIds(final SyncResponses changes) {
        // Collects the ids of sent items that failed with a status other than 1, 6 or 7. Adds
        // contribute client ids and changes contribute server ids, so the set can hold both kinds.
        Set<String> result = new HashSet<String>();
        for (@SuppressWarnings("unused")
        ClientIdResponse add : (List<ClientIdResponse>) changes.getAdds()) {
            // For status 1 the new server id is bound to the local GUID before the item leaves the
            // pending list. If that remap fails, the item stays pending but is not put in the
            // result. Status 6 is only logged; any other status puts the client id in the result.
            Integer status = add.getStatus();
            if (STATUS_ADDED.equals(status)) {
                Log.i("CalendarSyncManager", "Item (localId:'" + add.getClientId()
                        + "'; serverId:'" + add.getServerId() + "') added to server");
                if (keyMapper.updateByGuid(add.getServerId(), null, add.getClientId())) {
                    syncClient.removePendingItem(add.getClientId());
                } else {
                    Log.e("CalendarSyncManager", "Failed to re-map keys for new item (localId:'" //$NON-NLS-1$
                            + add.getClientId() + "'; serverId:'" + add.getServerId() + "')");
                }
            } else if (STATUS_REJECTED.equals(status)) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "CalendarSyncManager",
                            "Item (localId:'" + add.getClientId()
                                    + "') rejected by server - removing from change log");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "CalendarSyncManager",
                            "Add failed for item (localId:'" + add.getClientId() + "')");
                }
                result.add(add.getClientId());
            }
        }
        // Statuses 1 and 7 both remove the pending item, and 6 is only logged. Example: change
        // results a=1, b=7, c=6, d=8 remove a and b from the pending list, leave c as it was, and
        // return {d}.
        for (BasicResponse change : (List<BasicResponse>) changes.getChanges()) {
            Integer status = change.getStatus();
            if (STATUS_ADDED.equals(status)) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "CalendarSyncManager", "Item (serverId:'"
                            + change.getServerId() + "') updated to server");
                }
                syncClient.removePendingItem(change.getServerId());
            } else if (STATUS_CONFLICT.equals(status)) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "CalendarSyncManager", "Conflict for item (serverId:'"
                            + change.getServerId() + "') - server wins");
                }
                syncClient.removePendingItem(change.getServerId());
            } else if (STATUS_REJECTED.equals(status)) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "CalendarSyncManager",
                            "Item (serverId:'" + change.getServerId()
                                    + "') rejected by server - removing from change log");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "CalendarSyncManager", "Change failed for item (serverId:'"
                            + change.getServerId() + "') - resend in next sync");
                }
                // These ids go back to the caller, which keeps them in the pending items.
                result.add(change.getServerId());
            }
        }
        return result;
    }

    /**
     * Deletes items deleted from server also on device
     * @param deletes list of items deleted from Exchange
     * @param failures list failed items
     */
    private void deleteItems(final Collection<ServerItem> deletes, final List<String> failures) {
        // Only server ids already known to the KeyMapper are deleted; an unknown id is skipped
        // without recording a failure.
        for (ServerItem deleted : deletes) {
            String serverId = deleted.getServerId();
            if (keyMapper.containsServerKey(serverId)) {
                Integer nativeId = keyMapper.resolveKey(deleted);
                // Built with the same arguments as in addItems and changeItems. Across the three
                // methods the update type differs: 1 for add, 2 for change, 3 for delete.
                SyncItem deletedItem = new SyncItem(0, nativeId, (short) 0,
                        (short) 0, (short) 101);
                CalendarEntry change = new CalendarEntry(deletedItem);
                deletedItem.setUpdateFlags(0);
                deletedItem.setItemData(change);
                deletedItem.setUpdateType(3);
                // The key mapping is removed only after a successful delete, so after a failed
                // delete the local key stays mapped to the server id.
                if (ResultCode
                        .isError(syncClient.openSession(null, deletedItem).getResult())) {
                    failures.add("Item (serverId:'" + serverId + "' mappedId:'" + nativeId
                            + "') DELETE failed\n");
                } else {
                    keyMapper.removeByLocalKey(nativeId);
                }
            }
        }
    }

    /**
     * Each item takes one of two paths. If it has full content, a fresh entry is built from the
     * event. If not, the stored device item is loaded and only the organizer, attendees and
     * exceptions are merged into it. Any lookup failure records a message and moves on to the next
     * item.
     */
    private void changeItems(final Collection<CalendarEvent> changes, final List<String> failures) {
        for (CalendarEvent change : changes) {
            int nativeId = keyMapper.resolveKey(change);
            SyncItem updatedItem = new SyncItem(0, nativeId, (short) 0,
                    (short) 0,
                    (short) 101);
            CalendarEntry toChange;
            // hasFullContent needs both start and end times and at least one other field. Example:
            // start, end and subject give a full rebuild; an event with only attendees and start
            // time takes the merge path.
            if (hasFullContent(change)) {
                toChange = new CalendarEntry(updatedItem);
                EventConverter.convertItem(change, toChange);
            } else {
                SyncItemIdentifier idData = new SyncItemIdentifier(null, nativeId,
                        -1, (short) 257);
                // The merge path finds the device item through its sync map item; with no map
                // entry the change cannot be applied.
                SyncMapItem mapItem = syncClient.getConfig().getSyncMapItem(nativeId);
                if (mapItem == null) {
                    LoggerRegistry.getDefaultLogger().error("CalendarSyncManager",
                            "No syncMapItem found for calendar item (id:" + change.getServerId()
                                    + ")");
                    failures.add("Failed to resolve nativeId for item (serverId:'"
                            + change.getServerId() + "' mappedId:'" + nativeId + "') CHANGE failed\n");
                    continue;
                }
                int syncId = 0;
                try {
                    // The native key description must parse as an integer. Example: "42" gives
                    // syncId 42 for the lookup below; "abc" throws NumberFormatException, so a
                    // failure is recorded and the item is skipped.
                    syncId = Integer.valueOf(mapItem.getNativeKey().getDescription());
                    // Replaces the identifier built from nativeId, so the device lookup uses
                    // syncId.
                    idData = new SyncItemIdentifier(null, syncId,
                            -1, (short) 257);
                } catch (NumberFormatException e) {
                    LoggerRegistry.getDefaultLogger().error(
                            "CalendarSyncManager",
                            "Incorrect syncId for mappedItemId (id:"
                                    + mapItem.getNativeKey().getDescription() + ")");
                    failures.add("Failed to resolve nativeId for item (serverId:'"
                            + change.getServerId() + "' mappedId:'" + nativeId + "') CHANGE failed\n");
                    continue;
                }

                // A one-element array that sendMessageBatch fills with the stored item.
                SyncItemData[] data = new SyncItemData[1];
                if (ResultCode.isError(syncClient.getMetadata()
                        .sendMessageBatch(null, idData, data))) {
                    LoggerRegistry.getDefaultLogger().error(
                            "CalendarSyncManager",
                            "No calendar item found for mappedItem (id:" + idData.getDescription() + ")");
                    failures.add("Item (serverId:'" + change.getServerId() + "' mappedId:'"
                            + nativeId + "') not found in device DB. CHANGE failed\n");
                    continue;
                }
                updatedItem.setItemData(data[0]);
                // The loaded data is cast to CalendarEntry, so the merge path relies on the stored
                // item being a calendar entry.
                toChange = (CalendarEntry) data[0];
                // This is to check what is the initial flag - organizer or not
                SyncRangeInfo organizer = toChange.getOrganizer();
                // The stored organizer is copied onto the incoming event, so
                // copyOrganizerAndAttendees below writes the device's organizer back rather than
                // the server's.
                if (organizer != null) {
                    change.setOrganizerEmail(organizer.getType());
                    change.setOrganizerName(organizer.getName());
                }
                // Attendees and exceptions are cleared only when the server sent new ones;
                // otherwise the stored lists are kept.
                if (change.hasAttendees()) {
                    toChange.clearAttendees();
                }
                EventConverter.copyOrganizerAndAttendees(change, toChange);
                if (change.hasExceptions()) {
                    toChange.clearChildren();
                    EventConverter.copyExceptions(change, toChange);
                }
            }
            // Both paths meet here and write the entry as a change (update type 2).
            updatedItem.setUpdateFlags(0);
            updatedItem.setItemData(toChange);
            updatedItem.setUpdateType(2);
            if (ResultCode.isError(syncClient.openSession(null, updatedItem).getResult())) {
                failures.add("Item (serverId:'" + change.getServerId() + "' mappedId:'"
                        + nativeId + "') CHANGE failed\n");
            }
        }
    }

    /**
     * Checks whether the item has enough fields to perform CHANGE operation
     * @param item the event
     * @return to push it to Core DB or not
     */
    private static boolean hasFullContent(final CalendarEvent item) {
        // round brackets are placed on purpose for better readability
        // format is as follows:
        // <field> | <another one>, etc.
        // to not to block all the calculations
        // the result of all bitwise operations are put into single bitwise
        // and to a boolean (or as it sounds)
        return ((item.getSubject() != null)
                | (item.getBusyStatus() != null)
                | (item.getDescription() != null)
                | (item.getDuration() != null)
                | (item.getAllDayEvent() != null)
                | (item.getMeetingStatus() != null)
                | (item.getBusyStatus() != null)
                | (item.getLocation() != null)
                | (item.getSensitivityLevel() != null)
                | (item.getReminder() != null)
                | (item.getRecurrence() != null)
                | (item.getOrganizerEmail() != null)
                | (item.getOrganizerName() != null)
                | (item.getUid() != null)
                | (item.getTimezone() != null))
                & (item.getStartTime() != null) & (item.getEndTime() != null);
    }

    /**
     *
     * @param newItems
     * @param failures
     * @return the items whose server id is already mapped
     */
    private Collection<CalendarEvent> addItems(final Collection<CalendarEvent> newItems, final List<String> failures) {
        // Holds new items whose server id is already mapped, for the caller to apply as changes.
        Collection<CalendarEvent> result = new LinkedList<CalendarEvent>();
        for (CalendarEvent newItem : newItems) {
            String serverId = newItem.getServerId();
            // An already-mapped server id is not added a second time; it is handed back so
            // applyResponse routes it to changeItems.
            if (keyMapper.containsServerKey(serverId)) {
                result.add(newItem);
                continue;
            }
            // reuse an existing local key for the same GUID
            int existingId = keyMapper.getLocalKeyForGuid(newItem.getUid());
            // 0 means no local key is known for the GUID. Otherwise the server id is bound to that
            // key first, so resolveKey below can resolve the item to it.
            if (existingId != 0) {
                keyMapper.updateByGuid(serverId, String.valueOf(existingId), newItem.getUid());
            }
            int newId = keyMapper.resolveKey(newItem);
            SyncItem addedItem = new SyncItem(0, newId, (short) 0,
                    (short) 0,
                    (short) 101);
            addedItem.setUpdateFlags(0);
            CalendarEntry toCreate = new CalendarEntry(addedItem);
            EventConverter.convertItem(newItem, toCreate);
            addedItem.setItemData(toCreate);
            addedItem.setUpdateType(1);
            // A failed add is recorded in the failures list; the loop carries on with the next
            // item.
            if (ResultCode.isError(syncClient.openSession(null, addedItem).getResult())) {
                failures.add("Item (serverId:'" + serverId + "' mappedId:'" + newId
                        + "') ADD failed\n");
            }
        }
        return result;
    }

    /**
     * @return the syncSettings
     */
    public SyncProperties getSyncSettings() {
        // A new SyncProperties is filled from connector 257 on every call.
        SyncProperties settings = new SyncProperties();
        SettingsOperations ops = service.getServiceConnector((short) 257);

        // set filtering
        Object filterObj = ops.getValue(0, 1, false);
        if (filterObj instanceof Integer) {
            int currentValue = ((Integer)filterObj).intValue();
            // Filter days never go below 14: a stored 30 gives 30, while 7, 14, a missing value or
            // a non-Integer value all give 14.
            if (currentValue > 14) {
                settings.setFilteredDays(currentValue);
            } else {
                settings.setFilteredDays(14);
            }
        } else {
            settings.setFilteredDays(14);
        }

        Object truncationObj = ops.getValue(0, 2, false);
        if (truncationObj instanceof Integer) {
            int currentValue = ((Integer)truncationObj).intValue();
            // The stored truncation is multiplied by 1024, so 5 gives 5120. A negative or
            // non-Integer value leaves the SyncProperties default in place.
            if (currentValue >=0) {
                settings.setTruncationSize(currentValue*1024);
            }
        }
        return settings;
    }

    /**
     * Returns current sync key for passed folder
     * @param folder folder
     * @return sync key
     */
    public String getSyncKey(Folder folder) {
        // Z7 stores syncKeys by folder serverId
        return syncState.getKey(folder.getServerId());
    }
}

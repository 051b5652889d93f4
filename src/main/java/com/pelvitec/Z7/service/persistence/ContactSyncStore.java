/*
 * Keeps the device's raw contacts and contact groups for one account in step with a sync service
 * task for store type 258. A content observer registered in the constructor calls rebuildSyncCache
 * on each change, which queues one deferred HANDLE_CONTACT_CHANGE task; the syncScheduled flag
 * stays set until syncDirtyContacts clears it, so a burst of changes leads to a single run.
 * syncDirtyContacts handles dirty groups first, then this account's dirty or deleted raw contacts,
 * handing each to the account's service task and resetting its DIRTY flag. The overridden send and
 * get methods apply incoming items to the local contact manager by native id. stopObserving undoes
 * the registration.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ContactSyncer;
import com.pelvitec.contacts.LocalContactId;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.sync2.J2MEContactId;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.ValueItem;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncTransport;

import java.util.logging.Level;

public class ContactSyncStore
    extends SyncMapDataStore
{

  /**
   * Read and set only by rebuildSyncCache, and cleared only at the start of syncDirtyContacts.
   */
  private boolean syncScheduled = false;
  /**
   * Field initializers run before the constructor body, so the observer exists when it is
   * registered below; its callbacks are posted on the dispatcher's handler.
   */
  ContentObserver changeObserver = new ContactChangeObserver(this, CallbackDispatcher.getInstance().getHandler());

  private ContentResolver contentResolver = Z7App.getInstance().getContentResolver();

  public ContactSyncStore(ClientCore core, AccountDataCache context) {
    // The same short 258 is passed to every SyncItemIdentifier and getServiceTask call in this
    // class.
    super(core, context, (short) 258);
    // With false, only changes reported on this exact URI notify the observer, not changes on URIs
    // beneath it.
    contentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, changeObserver);
    // Queues a first pass so rows marked dirty or deleted before this store existed are also
    // handled.
    rebuildSyncCache();
  }

  // Schedules a single deferred contact-change task until it has run.
  final void rebuildSyncCache() {

    // If a task is already pending the call does nothing; the flag is not reset here, even if
    // scheduling fails.
    if (!syncScheduled) {
      syncScheduled = true;
      Task scheduled = new Task(TaskType.HANDLE_CONTACT_CHANGE, dataStoreInfo.getAccount());
      scheduled.setFlags(0);
      // The 10000 ms delay means every change arriving during that window is covered by this one
      // task.
      dataStoreInfo.getAccount().getTaskScheduler().scheduleTask(scheduled, 10000L);
    }
  }

  @Override
  public void stopObserving() {
    // Without this call the registration made in the constructor stays active and keeps calling
    // rebuildSyncCache on this store.
    contentResolver.unregisterContentObserver(changeObserver);
  }

  public void syncDirtyContacts() {
    // Cleared before the queries, so a change arriving during this pass schedules a new task
    // instead of being lost.
    syncScheduled = false;
    syncDirtyGroups();
    String[] fields = new String[] { RawContacts._ID,
                                     RawContacts.DIRTY,
                                     RawContacts.DELETED };

    // Selects only rows whose DIRTY or DELETED flag is 1 and whose account name and type match
    // this account, which are bound as selection arguments.
    Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI,
                                          fields,
                                          "(" + RawContacts.DIRTY + "=1 OR " + RawContacts.DELETED + "=1)" + " AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                                          new String[] { dataStoreInfo.getAccount().getNativeAccount().name, dataStoreInfo.getAccount().getNativeAccount().type }, null);

    // A null cursor skips the whole pass; the flag is already cleared, so only the next change
    // reschedules.
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            // Columns are read by position, so the order of fields must stay _ID, DIRTY, DELETED.
            int id = cursor.getInt(0);
            int dirty = cursor.getInt(1);
            int deleted = cursor.getInt(2);

            SyncItemIdentifier identifier = new SyncItemIdentifier(dispatcher.getDbHelper(), id, -1, (short) 258);
            // DELETED is tested first, so a row with both flags set is treated only as a deletion.
            if (deleted != 0) {
              if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ClientContactSyncDataStore", "Contact " + id + " is marked as deleted");
              }

              // The service task is told of the deletion synchronously before the local contact is
              // removed through the contact manager.
              dataStoreInfo.getAccount().getServiceTask((short) 258).execute(null, identifier);

              dispatcher.getContactManager().deleteContact(String.valueOf(id));
            }
            else if (dirty != 0) {
              if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ClientContactSyncDataStore", "Contact " + id + " is marked as dirty");
              }
              // Loads the full record under this store id; its raw id is wrapped as the
              // J2MEContactId handed to the task.
              ContactRecord rec = dispatcher.getContactManager().getContact(String.valueOf(id), storeId);
              J2MEContactId cid = new J2MEContactId(ContactSyncer.toRawId(rec));
              // The final argument is 1 for contacts, while syncDirtyGroups passes 0 for groups.
              dataStoreInfo.getAccount().getServiceTask((short) 258).executeAsync(null, identifier, cid, null, rec, 1);
              ContentValues values = new ContentValues();
              // DIRTY is reset only after the task is queued, so the row is not selected again on
              // the next pass.
              values.put(RawContacts.DIRTY, false);
              contentResolver.update(ContactSyncer.toSyncAdapterUri(RawContacts.CONTENT_URI, false), values,
                                     RawContacts._ID + "=" + id, null);
            }
          } while (cursor.moveToNext());
        }
      }
      finally {
        cursor.close();
      }
    }
  }

  public void syncDirtyGroups() {
    // RawContacts.DIRTY and DELETED name the same columns as Groups.DIRTY and DELETED, since both
    // come from the shared sync columns.
    String[] fields = new String[] { Groups._ID, RawContacts.DIRTY, RawContacts.DELETED };
    Cursor cursor = contentResolver.query(Groups.CONTENT_URI,
                                          fields,
                                          "(" + Groups.DIRTY + "=1 OR " + Groups.DELETED + "=1)" + " AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?",
                                          new String[] { dataStoreInfo.getAccount().getNativeAccount().name, dataStoreInfo.getAccount().getNativeAccount().type }, null);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            // The group row id becomes a LocalContactId, used below as getValue() for the
            // identifier, toString() for the contact manager and getRawId() for the update.
            LocalContactId cnid = LocalContactId.fromRawId(cursor.getLong(0));
            int dirty = cursor.getInt(1);
            int deleted = cursor.getInt(2);

            SyncItemIdentifier identifier = new SyncItemIdentifier(dispatcher.getDbHelper(), (int) cnid.getValue(), -1,
                                                                   (short) 258);
            // Same order as for contacts: a group marked both deleted and dirty is handled only as
            // a deletion.
            if (deleted != 0) {
              if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ClientContactSyncDataStore", "Group " + cnid.getValue()
                    + " is marked as deleted");
              }
              dataStoreInfo.getAccount().getServiceTask((short) 258).execute(null, identifier);
              dispatcher.getContactManager().deleteContact(cnid.toString());
            }
            else if (dirty != 0) {
              if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ClientContactSyncDataStore", "Group " + cnid.getValue()
                    + " is marked as dirty");
              }
              ContactRecord rec = dispatcher.getContactManager().getContact(cnid.toString(), storeId);
              J2MEContactId cid = new J2MEContactId(ContactSyncer.toRawId(rec));
              dataStoreInfo.getAccount().getServiceTask((short) 258).executeAsync(null, identifier, cid, null, rec, 0);
              ContentValues values = new ContentValues();
              values.put(Groups.DIRTY, false);
              // DIRTY is reset only after the group was queued, so it is not selected again.
              contentResolver.update(ContactSyncer.toSyncAdapterUri(Groups.CONTENT_URI, false), values,
                                     Groups._ID + "=" + cnid.getRawId(), null);
            }
          } while (cursor.moveToNext());
        }
      }
      finally {
        cursor.close();
      }
    }
  }

  @Override
  public ResultCode sendWithItemsAndFiles(SyncRequest request, SyncItemData itemData, SyncMessage[] returnId,
                                          SyncTransport[] dest) {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.addItem:" + itemData + " , " + returnId
          + " , " + dest + "," + request);
    }
    // addContact writes the new row id into rawId[0]; returnId and dest are one-slot out arrays
    // filled only on success.
    ContactRecord rec = new ContactRecord(itemData);
    String[] rawId = new String[1];
    ResultCode resCode = dispatcher.getContactManager().addContact(rec, -1, rawId, this.storeId, dataStoreInfo.getAccount());
    if (ResultCode.isSuccess(resCode)) {
      // Integer.parseInt throws NumberFormatException if the contact manager returns a non-numeric
      // id.
      returnId[0] = new SyncItemIdentifier(dispatcher.getDbHelper(), Integer.parseInt(rawId[0]), -1, (short) 258);
      dest[0] = new J2MEContactId(ContactSyncer.toRawId(rec));
    }
    // On failure the out arrays are left untouched and the contact manager's code is returned.
    return resCode;
  }

  @Override
  public ResultCode sendMessage(SyncRequest request, SyncMessage identifier) {

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.deleteItem:" + request + " , "
          + identifier);
    }
    ResultCode result;
    // The cast assumes a SyncItemIdentifier; any other SyncMessage throws ClassCastException
    // before the try block.
    String id = String.valueOf(((SyncItemIdentifier) identifier).getNativeId());
    try {
      dispatcher.getContactManager().deleteContact(id);
      result = ResultCode.SUCCESS;
    }
    catch (Exception pe) {
      if (Z7Logger.isLoggable(Level.SEVERE)) {
        Z7Logger.log(Level.SEVERE, "Z7ClientContactSyncDataStore", "PIM ERROR on deleteItem. " + pe);
      }
      result = ResultCode.FAILURE;
    }

    return result;
  }

  @Override
  public ResultCode sendMessageBatch(SyncRequest request, SyncMessage messageId, SyncItemData[] returnItem) {

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.getItem:" + messageId + " , "
          + returnItem + "," + request);
    }
    String id = String.valueOf(((SyncItemIdentifier) messageId).getNativeId());

    try {
      // Unlike delete and update, a RuntimeException here is logged and then rethrown to the
      // caller.
      returnItem[0] = dispatcher.getContactManager().getContact(id, storeId);
    }
    catch (RuntimeException e) {
      if (Z7Logger.isLoggable(Level.INFO)) {
        Z7Logger.logThrown(Level.INFO, "Z7ClientContactSyncDataStore", "SDContactStore.getItem()", e);
      }
      throw e;
    }
    // A null record, for example when the id is not found, is reported as FAILURE.
    return (returnItem[0] != null) ? ResultCode.SUCCESS : ResultCode.FAILURE;
  }

  @Override
  public boolean checkSyncItem(SyncRequest requestId, SyncMessage item, SyncItem completedItem, ResultCode resultCode) {

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.itemDataDeliveryNotification:" + item
          + " , " + completedItem + "," + requestId + "," + resultCode);
    }
    boolean retryAllowed = true;

    // A null resultCode counts as not retryable, so the method returns true; only a retryable code
    // returns false.
    if (resultCode != null && ResultCode.isRetryable(resultCode)) {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "Z7ClientContactSyncDataStore", "Should be resent");
      }
      retryAllowed = false;
    }

    return retryAllowed;
  }

  @Override
  public void setPropertyWithStatus(short property_id, Object value, ResultCode resultCode) {

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.packageDataDeliveryNotification:"
          + property_id + " , " + value + "," + resultCode);
    }

  }

  @Override
  public ResultCode getSyncState() {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.resetData:");
    }
    // Chains getSyncState to flushStore, then resetStore, then the contact manager's resetContacts
    // for this store's info.
    return flushStore();
  }

  @Override
  public ResultCode sendFullMessage(SyncRequest request, SyncMessage oldId, SyncItemData item,
                                    SyncRequest advancedRequest, SyncMessage[] returnId, SyncTransport[] dest) {

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7ClientContactSyncDataStore", "SDContactStore.updateItem:" + request + " , " + oldId
          + "," + item);
    }
    ResultCode result;
    // The native id is turned into a string and parsed back to int for updateContact; a
    // non-numeric value throws and ends in FAILURE.
    String id = String.valueOf(((SyncItemIdentifier) oldId).getNativeId());
    try {
      ContactRecord rec = new ContactRecord(item);
      result = dispatcher.getContactManager().updateContact(rec, Integer.parseInt(id), storeId,
                                                            dataStoreInfo.getAccount(), null);
      // Every non-retryable result, including a plain failure, is reported as SUCCESS; only
      // retryable codes pass through unchanged.
      if (!ResultCode.isRetryable(result)) {
        result = ResultCode.SUCCESS;
      }
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE)) {
        Z7Logger.logThrown(Level.SEVERE, "Z7ClientContactSyncDataStore", "PIM ERROR on updateItem. " + e, e);
      }
      result = ResultCode.FAILURE;
    }
    return result;
  }

  @Override
  ResultCode flushStore() {
    return resetStore();
  }

  @Override
  ResultCode resetStore() {
    return dispatcher.getContactManager().resetContacts(dataStoreInfo);
  }

  /**
   * These named operations are not implemented by this store and return null instead of a
   * ResultCode, so callers must check for null.
   */
  @Override
  public ResultCode sendByName(String mappingKey) {
    return null;
  }

  @Override
  public ResultCode sendNamedRequest(SyncRequest requestId, String message) {
    return null;
  }

  @Override
  public ResultCode sendNamedMessage(String name, ValueItem query, SyncRequest[] requests, SyncRequest[] nextRequests,
                                   SyncTransport[] dest) {
    return null;
  }

  @Override
  public ResultCode sendNamedRequestWithData(SyncRequest request, String message, SyncItemData returnedItem,
                                             SyncMessage[] newRecordId, SyncTransport[] dest) {
    return null;
  }

  @Override
  public ResultCode findItemByName(String batchOperationId, SyncMapItem[] items) {
    return null;
  }
}

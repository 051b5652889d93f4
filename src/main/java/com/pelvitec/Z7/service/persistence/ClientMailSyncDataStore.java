package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.upload.AttachmentUploadManager;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.sync2.FlaggedId;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.IntStringKey;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Sync store for mail (content 256): folders go to the provider's folders table (store type 1),
 * messages to its emails table (store type 3), both in com.pelvitec.provider.email.
 */
public class ClientMailSyncDataStore
    extends SyncMapDataStore
{

  /**
   * Set when a new mail was stored; CallbackDispatcher reads and clears it once a package is done.
   */
  public volatile boolean newerMailArrived = false;

  private final ContentResolver contentResolver = Z7App.getInstance().getContentResolver();

  /** Uploads the attachments of this account's sent mails that the relay waits for. */
  private final AttachmentUploadManager uploads;

  public ClientMailSyncDataStore(ClientCore core, AccountDataCache context) {
    super(core, context, (short) 256);
    uploads = new AttachmentUploadManager(core);
  }

  /**
   * A sent mail that the relay holds until its attachments arrive (IN_PROGRESS): they are uploaded
   * now, and the change stays until the final result. A new mail in the Outbox (sync folder 2)
   * that the relay refuses for good was not sent: the user is told.
   */
  @Override
  public boolean checkSyncItem(SyncRequest request, SyncMessage item, SyncItem syncItem, ResultCode resultCode) {
    if (ResultCode.IN_PROGRESS.equals(resultCode) && item instanceof SyncItemIdentifier) {
      uploads.uploadAttachments((SyncItemIdentifier) item, dataStoreInfo.getAccount());
      return false;
    }
    if (ResultCode.isError(resultCode) && !ResultCode.isRetryable(resultCode) && syncItem.getUpdateType() == 1
        && syncItem.getParentFolderId() == 2) {
      CallbackDispatcher.getInstance().notifyMailSendFailed(dataStoreInfo.getAccount(), resultCode.getValue());
    }
    return super.checkSyncItem(request, item, syncItem, resultCode);
  }

  private int accountId() {
    return dataStoreInfo.getAccountId();
  }

  // ---- folders

  public void saveSyncItemInfo(SyncItemInfo folder) {
    try {
      folder.localId = dispatcher.getStore(1, accountId()).writeItem(folder.localId, folder);
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, "Z7ClientMailSyncDataStore", "saveSyncItemInfo failed", e);
    }
  }

  /**
   * A folder whose sync id is in the special range is that special folder (1 inbox, 2 outbox,
   * 3 deleted items, 4 drafts).
   */
  @Override
  public ResultCode addMapItem(SyncMapItem item) {
    if (item.getNativeKey() instanceof FolderIdentifier && item.getItemId() > 0 && ValueItem.isValidRange(item.getItemId())) {
      ContentValues values = new ContentValues();
      values.put("special_id", item.getItemId());
      contentResolver.update(ContentUris.withAppendedId(FoldersContract.CONTENT_URI,
          ((FolderIdentifier) item.getNativeKey()).getLocalId()), values, null, null);
      // 71: the account's special folders have new local ids (an email list shows them by special id)
      android.os.Message.obtain(CallbackDispatcher.getInstance().getHandler(), 71, accountId(), 0).sendToTarget();
    }
    return super.addMapItem(item);
  }

  /**
   * A sync folder id in the special range names the account's folder with that special id.
   */
  @Override
  public ResultCode sendRequests(int specialId, SyncRequest[] folder) {
    Integer localId = getFolderIdForSpecial(specialId);
    if (localId == null)
      return ResultCode.NOT_FOUND;
    folder[0] = new FolderIdentifier(localId.intValue(), specialId);
    return ResultCode.OK;
  }

  @Override
  public ResultCode sendRequestWithIds(SyncRequest folder, int[] specialId) {
    specialId[0] = ((FolderIdentifier) folder).getSpecialId();
    return ResultCode.OK;
  }

  /**
   * Returns the local id of this account's folder with the given special id, or null.
   */
  public Integer getFolderIdForSpecial(int specialId) {
    Cursor c = contentResolver.query(FoldersContract.CONTENT_URI, new String[] { "_id" },
        "account_id=? AND special_id=?", new String[] { String.valueOf(accountId()), String.valueOf(specialId) }, null);
    try {
      return (c != null && c.moveToFirst()) ? Integer.valueOf(c.getInt(0)) : null;
    }
    finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Returns the special id of the folder with the given local id, 0 when it has none.
   */
  public int getSpecialIdForFolder(int folderId) {
    return readFolderInt(folderId, "special_id", 0);
  }

  public boolean isFolderSyncable(int syncId) {
    // the caller (FolderCache) knows a folder by its sync id, the provider row by its local id
    FolderIdentifier folder = getFolderSyncItem(syncId);
    return folder != null && readFolderInt(folder.getLocalId(), "kept_in_sync", 0) != 0;
  }

  private int readFolderInt(int folderId, String column, int fallback) {
    Cursor c = contentResolver.query(ContentUris.withAppendedId(FoldersContract.CONTENT_URI, folderId),
        new String[] { column }, null, null, null);
    try {
      return (c != null && c.moveToFirst()) ? c.getInt(0) : fallback;
    }
    finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Returns the folder identifier of the folder map item with the given sync id, or null.
   */
  public FolderIdentifier getFolderSyncItem(int syncId) {
    SyncMapItem[] item = new SyncMapItem[1];
    if (ResultCode.isSuccess(findItem(syncId, item)) && item[0].getNativeKey() instanceof FolderIdentifier)
      return (FolderIdentifier) item[0].getNativeKey();
    return null;
  }

  /**
   * Returns the sync id of the map item of the folder with the given local id, 0 when unmapped.
   */
  public int getFolderSyncKey(int folderId) {
    SyncMapItem item = findMapItem(new FolderIdentifier(folderId, 0));
    return item == null ? 0 : item.getItemId();
  }

  // ---- messages

  public MailMessage getMail(int messageId) {
    return (MailMessage) dispatcher.getStore(3, accountId()).readItem(messageId);
  }

  public MailMessage getMailById(int messageId) {
    return getMail(messageId);
  }

  public MailMessage getMessage(int messageId) {
    return getMail(messageId);
  }

  private int getMailFolder(int messageId) {
    Cursor c = contentResolver.query(EmailsContract.EMAILS_URI, new String[] { "folder_id" }, "_id=?",
        new String[] { String.valueOf(messageId) }, null);
    try {
      return (c != null && c.moveToFirst()) ? c.getInt(0) : -1;
    }
    finally {
      if (c != null)
        c.close();
    }
  }

  public SyncItemIdentifier createSyncItem(MailMessage mail, int accountId) {
    int id = mail.getInt(ResultCodes.KEY_RECORD_ID, -1);
    return new SyncItemIdentifier(dispatcher.getDbHelper(), id, getMailFolder(id), -1, (short) 256, accountId);
  }

  public SyncMapItem getSyncMapItem(SyncItemIdentifier id) {
    return findMapItem(id);
  }

  /**
   * Returns the map item of the mail with the given local id (in the folder the mail is in), or null.
   */
  public SyncMapItem getSyncMapItem(int messageId) {
    return getSyncItem(new Z7EmailId(accountId(), getMailFolder(messageId), messageId));
  }

  public SyncMapItem findSyncItem(SyncItemIdentifier id) {
    return findMapItem(id);
  }

  public SyncMapItem getSyncItem(Z7EmailId id) {
    return findMapItem(new SyncItemIdentifier(dispatcher.getDbHelper(), (int) id.getMessageId(), id.getFolderId(), -1,
        (short) 256));
  }

  public void deleteMailLocal(int folderId, int messageId) {
    dispatcher.getStore(3, accountId()).deleteItem(messageId);
  }

  public void deleteEmails(List ids) {
    for (Iterator i = ids.iterator(); i.hasNext();) {
      Z7EmailId id = (Z7EmailId) i.next();
      deleteMailLocal(id.getFolderId(), (int) id.getMessageId());
    }
  }

  public void markEmailsRead(List ids, boolean isRead) {
    ContentValues values = new ContentValues();
    values.put("is_unread", !isRead);
    for (Iterator i = ids.iterator(); i.hasNext();) {
      Z7EmailId id = (Z7EmailId) i.next();
      contentResolver.update(ContentUris.withAppendedId(EmailsContract.EMAILS_URI, id.getMessageId()), values, null, null);
    }
  }

  /**
   * Moves the mails into the given local folder; returns the ids moved.
   */
  public List moveEmails(List ids, int folderId) {
    List moved = new ArrayList();
    ContentValues values = new ContentValues();
    values.put("folder_id", folderId);
    for (Iterator i = ids.iterator(); i.hasNext();) {
      Z7EmailId id = (Z7EmailId) i.next();
      if (contentResolver.update(ContentUris.withAppendedId(EmailsContract.EMAILS_URI, id.getMessageId()), values, null,
          null) > 0)
        moved.add(id);
    }
    return moved;
  }

  /**
   * Moves the mails into this account's folder with the given special id (3: deleted items);
   * returns the ids moved, none when there is no such folder.
   */
  public List moveEmailsToSpecialFolder(List ids, int specialId) {
    Integer folderId = getFolderIdForSpecial(specialId);
    return folderId == null ? new ArrayList() : moveEmails(ids, folderId.intValue());
  }

  /**
   * Hands a locally created mail (e.g. a draft) to the sync task as a new item of its folder.
   */
  public void addItem(int messageId) {
    MailMessage mail = getMail(messageId);
    SyncCallback task = dataStoreInfo.getAccount().getServiceTask((short) 256);
    if (mail == null || task == null) {
      if (Z7Logger.isLoggable(Level.WARNING))
        Z7Logger.log(Level.WARNING, "Z7ClientMailSyncDataStore", "addItem: no mail or sync task for " + messageId);
      return;
    }
    SyncItemIdentifier id = createSyncItem(mail, accountId());
    SyncMapItem folder = findMapItem(new FolderIdentifier(id.getFolderId(), 0));
    FolderIdentifier parent = folder == null ? new FolderIdentifier(id.getFolderId(), 0) : (FolderIdentifier) folder.getNativeKey();
    task.executeAsync(parent, id, null, null, mail, 0);
  }

  // ---- SyncService: folders

  @Override
  public ResultCode sendRequestWithFiles(SyncRequest parent, ValueItem folder, SyncRequest[] outFolderIds,
                                         SyncTransport[] outTransports) {
    int parentId = parent == null ? -1 : ((FolderIdentifier) parent).getLocalId();
    SyncItemInfo info = new SyncItemInfo(0, folder.getValue(), parentId, 0, true);
    saveSyncItemInfo(info);
    if (info.localId == -1)
      return ResultCode.FAILED;
    outFolderIds[0] = new FolderIdentifier(info.localId, 0);
    outTransports[0] = new IntStringKey(parentId, folder.getValue());
    return ResultCode.CREATED;
  }

  @Override
  public ResultCode sendRequestWithResults(SyncRequest folderId, ValueItem folder, SyncRequest[] outFolderIds,
                                           SyncRequest[] outUpdatedIds, SyncTransport[] outTransports) {
    outUpdatedIds[0] = folderId;
    if (folder != null) {
      ContentValues values = new ContentValues();
      values.put("name", folder.getValue());
      contentResolver.update(ContentUris.withAppendedId(FoldersContract.CONTENT_URI,
          ((FolderIdentifier) folderId).getLocalId()), values, null, null);
    }
    return ResultCode.OK;
  }

  /**
   * Deletes a folder and its mails.
   */
  @Override
  public ResultCode sendRequest(SyncRequest folderId) {
    int id = ((FolderIdentifier) folderId).getLocalId();
    contentResolver.delete(EmailsContract.EMAILS_URI, "account_id=? AND folder_id=?",
        new String[] { String.valueOf(accountId()), String.valueOf(id) });
    contentResolver.delete(ContentUris.withAppendedId(FoldersContract.CONTENT_URI, id), null, null);
    return ResultCode.OK;
  }

  // ---- SyncService: messages

  /**
   * Stores a new mail in its folder; a mail of no known folder (sync folder 0, e.g. one that a
   * refresh has dropped) is not stored.
   */
  @Override
  public ResultCode sendWithItemsAndFiles(SyncRequest folderId, SyncItemData data, SyncMessage[] outIds,
                                          SyncTransport[] outTransports) {
    if (folderId == null)
      return ResultCode.NOT_FOUND;
    int folder = ((FolderIdentifier) folderId).getLocalId();
    MailMessage mail = new MailMessage(data);
    try {
      int row = dispatcher.getStore(3, accountId()).writeItem(-1, mail);
      ContentValues values = new ContentValues();
      values.put("folder_id", folder);
      contentResolver.update(ContentUris.withAppendedId(EmailsContract.EMAILS_URI, row), values, null, null);
      outIds[0] = new SyncItemIdentifier(dispatcher.getDbHelper(), row, folder, -1, (short) 256, storeId);
      outTransports[0] = new FlaggedId(mail.isUnread(), folder);
      if (mail.isUnread())
        newerMailArrived = true;
      return ResultCode.CREATED;
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, "Z7ClientMailSyncDataStore", "addItem failed", e);
      return ResultCode.FAILED;
    }
  }

  @Override
  public ResultCode sendFullMessage(SyncRequest folderId, SyncMessage itemId, SyncItemData data,
                                    SyncRequest newFolderId, SyncMessage[] outIds, SyncTransport[] outTransports) {
    outIds[0] = itemId;
    int row = ((SyncItemIdentifier) itemId).getIntId2();
    ContentValues values = new ContentValues();
    if (data != null && data.containsKey(ResultCodes.KEY_MAIL_UNREAD))
      values.put("is_unread", new MailMessage(data).isUnread());
    if (newFolderId != null)
      values.put("folder_id", ((FolderIdentifier) newFolderId).getLocalId());
    if (values.size() > 0)
      contentResolver.update(ContentUris.withAppendedId(EmailsContract.EMAILS_URI, row), values, null, null);
    return ResultCode.OK;
  }

  @Override
  public ResultCode sendMessage(SyncRequest folderId, SyncMessage itemId) {
    return dispatcher.getStore(3, accountId()).deleteItem(((SyncItemIdentifier) itemId).getIntId2())
        ? ResultCode.OK : ResultCode.NOT_FOUND;
  }

  @Override
  public ResultCode sendMessageBatch(SyncRequest folderId, SyncMessage itemId, SyncItemData[] outItems) {
    outItems[0] = getMail(((SyncItemIdentifier) itemId).getIntId2());
    return outItems[0] != null ? ResultCode.OK : ResultCode.NOT_FOUND;
  }

  /**
   * Removes this account's mails and folders from the provider.
   */
  @Override
  ResultCode flushStore() {
    String[] args = new String[] { String.valueOf(accountId()) };
    contentResolver.delete(EmailsContract.EMAILS_URI, "account_id=?", args);
    contentResolver.delete(FoldersContract.CONTENT_URI, "account_id=?", args);
    return ResultCode.OK;
  }
}

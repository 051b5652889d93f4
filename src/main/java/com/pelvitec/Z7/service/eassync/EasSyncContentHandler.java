/*
 * Connects the generic sync engine to EAS for e-mail. It reads pending local changes from the
 * transaction log, and either puts the modifications and deletions of one folder into outgoing
 * sync content (buildSyncResponse) or, with no folder, sends new items as e-mails and moves items
 * that changed folder (getStatus, applyFlag). Server answers come back through queueResult in the
 * base class to handleSyncResult, which applies add, change and deletion statuses to the change
 * log and id mappings and then stores the folder's new sync key. The addedIds and deletedIds sets
 * carry the ids sent by buildSyncResponse over to applyServerResults, so a folder's content must
 * be built before its response is applied.
 */
package com.pelvitec.Z7.service.eassync;

import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.EmailEditor;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eas.account.EasMoveItemTask;
import com.pelvitec.Z7.service.eas.account.SimpleTask;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.keys.KeyStore;
import com.pelvitec.Z7.service.eas.sync.AttachmentLoader;
import com.pelvitec.Z7.service.eas.sync.EmailSyncHandler;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.SyncProgressListener;
import com.pelvitec.eas.model.BasicResponse;
import com.pelvitec.eas.model.ClientIdResponse;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.MessageMove;
import com.pelvitec.eas.model.StatusResponse;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.util.text.TempFile;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncFlags;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemResult;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncObserver;
import com.pelvitec.sync2.SyncService;
import com.pelvitec.sync2.SyncSession;
import com.pelvitec.sync2.TxLogManager;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class EasSyncContentHandler
   extends EasSyncHandlerBase
{
   // Status returned by the server for a successful add, change or deletion.
   private static final Integer ADD_SUCCESS_STATUS = 1;

   // Status returned by the server for a malformed item.
   private static final Integer ADD_MALFORMED_STATUS = 6;

   /**
    * Converts between sync items and EAS e-mail messages; its typeCode() holds the mapping between
    * local ids and server keys used throughout this class.
    */
   private EmailSyncHandler      itemConverter;
   /**
    * Local ids of the modified items placed in the last sync content; applyServerResults reads
    * this set and then sets it to null.
    */
   private Set addedIds;
   /**
    * Local ids of the deletions placed in the last sync content, handled the same way but matched
    * with update type 3.
    */
   private Set deletedIds;

   private ClientCore account;
   /**
    * Sync keys per folder server id, taken from the account once in the constructor;
    * handleSyncResult writes them and getSyncKey reads them.
    */
   private KeyStore syncKeyStore;

   public EasSyncContentHandler(EasAccount context, ClientCore account,
                                TaskScheduler scheduler, short storeId,
                                SyncObserver syncCompletionHandler,
                                SyncService syncServiceImpl,
                                SyncSession session, TxLogManager logManager,
                                boolean localTransactionLogAvailable)
   {
      super(context, account, scheduler, storeId, syncCompletionHandler,
         syncServiceImpl, session, logManager, localTransactionLogAvailable);
      this.account = account;
      itemConverter = new EmailSyncHandler(context);
      syncKeyStore = context.sendPendingTransmissions().getSyncKeyMap();

      // A static call points TempFile at the app's cache directory before any sync work runs on
      // this handler.
      TempFile.setTempDirectory(this.account.getContext().getCacheDir());
   }

   @Override
   public ResultCode processWholeSyncPackage(Object transport, byte[] data, int packageSize, Task task) {
      if ( Z7Logger.isLoggable(Level.FINE)) {
         Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "processData - ignored");
      }
      return ResultCode.OK;
   }

   @Override
   public ResultCode getStatus() {
      if ( Z7Logger.isLoggable(Level.FINE)) {
         Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "checkForUpdates - execute sync");
      }
      // Each call processes the local changes and queues a folder sync, and the result is always
      // OK.
      runSync();
      return ResultCode.OK;
   }

   private void runSync() {
      // Let the adapter process the local changes
      processPendingChanges(null, null);

      // Schedule a folder sync
      getSyncContext().releaseSyncAdapter().syncFolders(null);
   }

   @Override
   public SyncContent buildSyncResponse(Folder folder) {
      // A fresh content object is filled only with changes of the given folder;
      // processPendingChanges also records their ids for applyServerResults.
      SyncContent content = new SyncContent();
      processPendingChanges(content, folder);
      return content;
   }

   /**
    * All three arguments are local ids: the call site passes the change id, the old parent folder
    * and the new parent folder. Each is turned into a server key through the account key store,
    * but the move task still gets the local item id as its last argument.
    */
   private void moveItems(int serverKey, int pastFolder, int currentFolder) {
      if ( Z7Logger.isLoggable(Level.INFO)) {
         Z7Logger.log(Level.INFO, "EasSDSyncContentHandlerImpl", "Folder changed, sending MoveItems EAS request");
      }

      // Get the key mapper
      KeyMapper keyMapper = getSyncContext().sendPendingTransmissions().getKeyStore();

      // Create the message move
      MessageMove move = new MessageMove();

      move.setSrcMessageId(keyMapper.getServerKey(serverKey));

      move.setSrcFolderId(keyMapper.getServerKey(pastFolder));

      move.setDstFolderId(keyMapper.getServerKey(currentFolder));

      // Get the sync adapter
      ExchangeService ce = getSyncContext().createSyncAdapter();

      SyncProgressListener listener = getSyncContext().getResponseHandlers().getProgressListener();

      // Enqueue the task
      new SimpleTask(getSyncContext(),
                     new EasMoveItemTask(ce, listener,
                                         move, serverKey))
         .enqueue();
   }

   /**
    * Runs the sync. The parameter is ignored.
    */
   @Override
   public boolean applyFlag(boolean isNew) {
      if ( Z7Logger.isLoggable(Level.FINE) ) {
         Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "sendPendingChanges - execute sync");
      }

      runSync();
      // Always false, whatever runSync did.
      return false;
   }

   @Override
   public SyncItemResult openSessionWithOptions(Object transport, SyncItem newItem, SyncMapItem mapItem) {
      // Flip the change counts
      newItem.setLocalChangeCount((short) (mapItem.getRemoteChangeCount() + 1));
      // Example: with the map item at local 7 and remote 4, the new item gets local 5 (remote plus
      // one) and remote 7. The base class result is returned unchanged.
      newItem.setRemoteChangeCount(mapItem.getLocalChangeCount());

      SyncItemResult result = super.openSessionWithOptions(transport, newItem, mapItem);
      return result;
   }

   /**
    * Walks the pending changes. With a folder, the changes of that folder are
    * added to the given sync content; without one, new items are sent as
    * e-mails and items that changed folder are moved on the server.
    */
   private synchronized void processPendingChanges(SyncContent syncContent, Folder session) {
      // Initialize the added identifiers
      addedIds = new HashSet();
      // Both sets are replaced on every call, so applyServerResults sees only the ids from the
      // latest pass.
      deletedIds = new HashSet();

      // Get the transaction log manager
      TxLogManager txLogManager = getCredentials();

      // Iterate through the changes
      int[] changeIndex = {0};
      // The store-0 log is copied into an array, so removing changes inside the loop does not
      // disturb the walk. changeIndex stays 0 and is the index passed to every removeChange call.
      IntArrayMap[] changes = (IntArrayMap[]) txLogManager.getLog2((short) 0).toArray(new IntArrayMap[0]);

      for ( int pos = 0; pos < changes.length; pos++) {
         // Get the sync item of the change
         SyncItem csd = (SyncItem) changes[pos].get2(ResultCodes.CHANGE);

         // A missing sync item ends the loop
         if (csd == null) {
            // The loop stops at the first entry without a sync item, leaving later entries for the
            // next pass. The error is logged only if the log still holds changes in state 1.
            if (txLogManager.hasChangeWithState((short) 0, 1)) {
               Log.e( "EasSDSyncContentHandlerImpl", "ERROR: getFirstChange returned null for "+
                      "the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This "+
                      "is a critical issue and needs immediate attention");
            }
            break;
         }

         SyncMapItem mapItem = null;

         // Get the update type
         int updateType = csd.getUpdateType();

         // Skip added or modified items whose map item is missing or flagged as deleted
         if (updateType == 1 || updateType == 2) {
            mapItem = getConfig().getSyncMapItem(csd.getId());
            if (mapItem == null || mapItem.isDeleteFlagged())
            {
               if ( Z7Logger.isLoggable(Level.INFO) ) {
                  Z7Logger.log(Level.INFO, "EasSDSyncContentHandlerImpl",
                        "Item that was reported as changed / new has already been deleted. Ignoring.");
               }

               txLogManager.removeChange((short) 0, csd, changeIndex[0]);
               getConfig().completePending(csd.getId(), csd.getLocalChangeCount(), csd.getRemoteChangeCount());
               continue;
            }
         }

         // Retrieve the item data if the changed item is new or modified
         SyncItemData data = csd.getItemData();
         FolderIdentifier[] folderIds;
         SyncItemIdentifier[] identifiers;

         // Data is fetched for an add with no data or with its flag bit clear, and for a
         // modification with no data. For example, an add whose data has the flag bit set skips
         // the fetch and goes to the identifier lookups in the else branch.
         if (   (updateType == 1 && (data == null || !data.isFlagBitSet()))
             || (updateType == 2 && data == null))
         {
            // Retrieve the item identifier
            identifiers = new SyncItemIdentifier[1];

            // Without a native key the change is removed, but unlike the other removals
            // completePending is not called for it.
            if (ResultCode.isError(getConfig().lookupNativeKey(csd.getId(), identifiers))) {
               if ( Z7Logger.isLoggable(Level.SEVERE) ) {
                  Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Missing local id map for item add, removing from change log");
               }

               txLogManager.removeChange((short) 0, csd, changeIndex[0]);
               continue;
            }

            SyncItemIdentifier identifier = identifiers[0];
            ResultCode status = ResultCode.OK;

            // Items of message type 1 are not fetched
            if (identifier.getMessageType() == 1) {
               // The change stays in the log, so it is met again on every pass.
               continue;
            }

            // Retrieve the item
            folderIds = new FolderIdentifier[1];
            SyncItemData[] itemData = new SyncItemData[1];
            // Both lookups fill their one-element arrays as output. The fetch runs only if the
            // parent folder resolves, and itemData[0] becomes the data.
            ResultCode result = getConfig().lookupDetailedKey(csd.getParentFolderId(), folderIds);

            if (!ResultCode.isError(result)) {
               result = getMetadata().sendMessageBatch(folderIds[0], identifier, itemData);
               data = itemData[0];
            }

            // If there was an error or the item did not contain valid data then handle this
            if (ResultCode.isError(result) || data == null)
            {
               // A NOT_FOUND result and an OK result with no data both drop the change and close
               // its pending state; any other error keeps the change for the next pass. A folder
               // lookup failing with NOT_FOUND also lands in the first branch.
               if (result.equals(ResultCode.NOT_FOUND) || result.equals(ResultCode.OK)) {
                  // Just remove the change and the map
                  if (!result.equals(ResultCode.OK)) {
                     if ( Z7Logger.isLoggable(Level.FINE) ) {
                        Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl",
                              "Item that was reported as changed / new was no longer present. Ignoring.");
                     }
                  } else {
                     if ( Z7Logger.isLoggable(Level.SEVERE) ) {
                        Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Missing data for item add, removing from change log");
                     }
                  }

                  txLogManager.removeChange((short) 0, csd, changeIndex[0]);
                  getConfig().completePending(csd.getId(), csd.getLocalChangeCount(), csd.getRemoteChangeCount());
                  status = ResultCode.OK;
               } else {
                  if ( Z7Logger.isLoggable(Level.WARNING) ) {
                     Z7Logger.log(Level.WARNING, "EasSDSyncContentHandlerImpl", "Failed to retrieve item data: " + result);
                  }
               }

               continue;
            }

            // Work on a copy of the change that carries the fetched data
            SyncItem clone = new SyncItem((IntArrayMap) csd.clone());
            clone.setItemData(data);
            // updateType and mapItem were read before this swap, so only the item data differs for
            // the rest of the pass.
            csd = clone;
         } else {
            folderIds = null;
            identifiers = null;

            // New items that already carry their data still need their identifiers
            if (updateType == 1) {
               identifiers = new SyncItemIdentifier[1];
               folderIds = new FolderIdentifier[1];
               if (ResultCode.isError(getConfig().lookupNativeKey(csd.getId(), identifiers))
                   || ResultCode.isError(getConfig().lookupDetailedKey(csd.getParentFolderId(), folderIds))) {
                  // If either lookup fails, the add is skipped and stays in the log.
                  continue;
               }
            }
         }

         // Deletions reach this check too. A change in any other folder is left in the log for a
         // later pass.
         if ( session != null && !session.getServerId().equals( itemConverter.typeCode().getServerKey(csd.getParentFolderId()))) {
            // The change belongs to another folder
            continue;
         }

         // Based on the update type, submit a change to the server
         if (session != null) {
            // With a folder, adds are neither sent nor removed; only modifications and deletions
            // go into the content.
            if (updateType == 2) {
               // Modified items are added to the sync content
               EmailMessage email = itemConverter.newEmailAt(new MailMessage(csd.getItemData()), csd.getId(), csd.getParentFolderId());
               if ( Z7Logger.isLoggable(Level.FINE) ) {
                  Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "Add email change: " + email.getSubject());
               }
               syncContent.addUpdatedItem(email);

               // addedIds collects modified items, and applyServerResults later matches them with
               // update type 2.
               addedIds.add(new Integer(csd.getId()));
            } else if (updateType == 3) {
               // Deleted items are added by their server key
               syncContent.addDeletedItem(new ServerItem(itemConverter.typeCode().getServerKey(csd.getId())));
               // Deletion ids are matched with update type 3; once a deletion is confirmed, its id
               // mapping is removed as well.
               deletedIds.add(new Integer(csd.getId()));
            }
            continue;
         }

         // Without a folder, adds become SendEmailTasks. Modifications whose parent folder differs
         // from the map item's local id become moves; mapItem is set for every modification that
         // reaches this point. Deletions pass through untouched.
         if (updateType == 1) {
            // New items are sent as e-mails
            EmailMessage email = itemConverter.buildEmailAt(new MailMessage(csd.getItemData()), csd.getId(), csd.getParentFolderId());

            // get attachments
            AttachmentLoader.loadAttachments(email, account.getContext(), ((SyncItemIdentifier) identifiers[0]).getIntId2());

            int actionType = email.getActionType();
            // A nonzero action type adds a quoted header from the original message when its sender
            // address is known. Type 3 takes the forward prefix and any other nonzero type takes
            // the reply prefix.
            if (actionType != 0) {
               MailMessage mailMessage = itemConverter.findMailByItem((SyncItemIdentifier) identifiers[0]);
               if ((mailMessage == null) || (mailMessage.getSender() == null) || (mailMessage.getSender().getAddress() == null)) {
                  // Original message not found, no quoted header is added
               } else {
                  EmailMessage original = itemConverter.newEmailFrom(mailMessage);
                  boolean forward = (actionType == 3);
                  String date = (new Date(original.getTimeStamp())).toGMTString();
                  String separator = account.getContext().getResources().getString(
                        forward ? R.string.email_forward_body_prefix : R.string.email_reply_body_prefix);
                  String quotedText = EmailEditor.buildQuotedText(account.getContext().getResources(), original.getSubject(), original.getFrom().getAddress(),
                        EmailAddress.toHeaderString(original.getTo()), EmailAddress.toHeaderString(original.getCc()), date, separator).toString();
                  email.setOriginalMessageHeader(quotedText);
               }
            }

            // The change is not removed here; applyServerResults removes an add of type 1 when a
            // success or malformed status names its client id.
            getSyncContext().releaseSyncAdapter().addEmail(((FolderIdentifier) folderIds[0]).getLocalId(), ((SyncItemIdentifier) identifiers[0]).getIntId2(), email, csd.getId());
         } else if (updateType == 2 && csd.getParentFolderId() != mapItem.getLocalId()) {
            // Item moved from one folder to another
            moveItems(csd.getId(), mapItem.getLocalId(), csd.getParentFolderId());
         }
      }
   }

   @Override
   protected void handleSyncResult(Folder folder, SyncResponse syncResponse) {
      // Statuses are applied before the sync key is stored, and the key is stored even when the
      // response carries no content.
      applyServerResults(syncResponse.getChanges());

      SyncContent content = syncResponse.getContent();

      syncKeyStore.putKey(folder.getServerId(), syncResponse.getKey());

      if ( content != null) {
         // Put the changes in the content store
         itemConverter.processSyncContent(content);
         // Listeners are notified only when server content was stored.
         CallbackDispatcher.getInstance().notifyNewSync(getSyncContext(), 256);
      }
   }

   /**
    * Processes the add, change and deletion results of a sync response from the server.
    */
   private synchronized void applyServerResults(SyncResponses changeResponses)
   {
      // Parse the responses we expect in the following order
      // ADD - CHANGE - DELETION
      for (ClientIdResponse clientIdResponse: (List<ClientIdResponse>) changeResponses.getAdds())
      {
         // Status 1 maps the server id to the local id and removes the add. Status 6 removes the
         // add without a mapping. Any other status leaves the add in the log.
         if (ADD_SUCCESS_STATUS.equals(clientIdResponse.getStatus()))
         {
            // Add the add results to the map
            Integer localId = new Integer(clientIdResponse.getClientId());
            itemConverter.typeCode().addMapping(clientIdResponse.getServerId(), localId, null);

            // Delete the change
            removeChange((short) 1, localId.intValue());

            Log.d("EasSDSyncContentHandlerImpl", "Item (localId:'" + clientIdResponse.getClientId() + "'; serverId:'"
                  + clientIdResponse.getServerId() + "') added to server");
         }
         else if (ADD_MALFORMED_STATUS.equals(clientIdResponse.getStatus()))
         {
            // Remove the add from the change log
            removeChange((short) 1, Integer.parseInt(clientIdResponse.getClientId()));

            if ( Z7Logger.isLoggable(Level.SEVERE) ) {
               Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Add failed for malformed item (localId:'"
                     + clientIdResponse.getClientId() + "'");
            }
         }
         else
         {
            if ( Z7Logger.isLoggable(Level.SEVERE) ) {
               Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Add failed for item (localId:'"
                     + clientIdResponse.getClientId() + "'");
            }
         }
      }

      // Collect the local ids of the changes to keep for a later retry
      Set<Integer> locallyChangedIds = new HashSet();

      // A failed change with any status other than 6 keeps its item's change for a retry. Status 6
      // is only logged, so that change is removed along with the confirmed ones.
      for (BasicResponse basicResponse: (List<BasicResponse>) changeResponses.getChanges())
      {
         if (!ADD_SUCCESS_STATUS.equals(basicResponse.getStatus()))
         {
            if ( Z7Logger.isLoggable(Level.SEVERE) ) {
               Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Change failed for item (serverId:'"
                     + basicResponse.getServerId() + "'");
            }

            if (ADD_MALFORMED_STATUS.equals(basicResponse.getStatus()))
            {
               if ( Z7Logger.isLoggable(Level.SEVERE) ) {
                  Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Change failed for malformed item (serverId:'"
                        + basicResponse.getServerId() + "'");
               }
            }
            else
            {
               // Keep the change of this item for a later retry
               locallyChangedIds.add(itemConverter.typeCode().getLocalKeyForServerKey(basicResponse.getServerId()));
            }
         }
         else
         {
            if ( Z7Logger.isLoggable(Level.FINE) ) {
               Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "Item (serverId:'"
                     + basicResponse.getServerId() + "') updated to server");
            }
         }
      }

      // Example: addedIds {5, 9} with a change result of status 7 for item 9 gives
      // locallyChangedIds {9}, so only item 5's change is removed. Setting addedIds to null
      // afterwards means a second response without a new buildSyncResponse removes no
      // modifications.
      removeConfirmedChanges((short) 2, addedIds, locallyChangedIds);
      addedIds = null;

      // Loop through the deletion responses
      Set<Integer> removedLocalIds = new HashSet();

      for (StatusResponse deletionResponse: (List<StatusResponse>) changeResponses.getDeletions())
      {
         // Failed deletions are kept. A success removes its local id from the kept set, so a later
         // success for the same item within this response cancels an earlier failure.
         if (!ADD_SUCCESS_STATUS.equals(deletionResponse.getStatus()))
         {
            if ( Z7Logger.isLoggable(Level.SEVERE) ) {
               Z7Logger.log(Level.SEVERE, "EasSDSyncContentHandlerImpl", "Deletion failed for item (serverId:'"
                     + deletionResponse.getServerId() + "'");
            }

            // Keep the deletion of this item for a later retry
            removedLocalIds.add(itemConverter.typeCode().getLocalKeyForServerKey(deletionResponse.getServerId()));
         }
         else
         {
            // Remove the item from the list of locally changed IDs
            removedLocalIds.remove(itemConverter.typeCode().getLocalKeyForServerKey(deletionResponse.getServerId()));

            if ( Z7Logger.isLoggable(Level.FINE) ) {
               Z7Logger.log(Level.FINE, "EasSDSyncContentHandlerImpl", "Item (serverId:'" + deletionResponse.getServerId()
                     + "') deleted from server");
            }
         }
      }

      // Confirmed deletions are removed the same way, and their id mapping is dropped as well.
      removeConfirmedChanges((short) 3, deletedIds, removedLocalIds);
      deletedIds = null;

      // Save the change log information
      getCredentials().save();
   }

   /**
    * Removes every change of the given type whose id is in ids and not in removedLocalIds, closing
    * its pending state. Nothing happens for null or empty ids.
    */
   private void removeConfirmedChanges(short updateType, Set ids, Set removedLocalIds) {
      if (ids == null || ids.size() == 0) {
         return;
      }

      IntArrayMap[] changeArray = (IntArrayMap[]) getCredentials().getChangeLog((short) 0).toArray(new IntArrayMap[0]);
      for ( int pos = 0; pos < changeArray.length; pos++) {
         // Get the sync item of the change
         SyncItem calendarSyncItemData = (SyncItem) changeArray[pos].get2(ResultCodes.CHANGE);

         // Both sets hold Integer values, and the int id is boxed for contains, so the sets match
         // by value.
         if ((updateType == calendarSyncItemData.getUpdateType()) &&
                ids.contains(calendarSyncItemData.getId()) &&
                !removedLocalIds.contains(calendarSyncItemData.getId()))
         {
            getCredentials().getChangeLog((short) 0).remove(changeArray[pos]);
            getConfig().completePending(calendarSyncItemData.getId(), calendarSyncItemData.getLocalChangeCount(), calendarSyncItemData.getRemoteChangeCount());

            if (updateType == 3) {
               // If the change type is deleted then delete the map
               itemConverter.typeCode().removeByLocalKey(calendarSyncItemData.getId());
            }
         }
      }
   }

   /**
    * Removes only the first change with this id and update type, then stops. A duplicate entry
    * stays in the log, and no match changes nothing.
    */
   public synchronized void removeChange(short updateType, int localId) {
      // Iterate through the changes
      IntArrayMap[] changeArray = (IntArrayMap[]) getCredentials().getChangeLog((short) 0).toArray(new IntArrayMap[0]);

      for ( int pos = 0; pos < changeArray.length; pos++) {
         SyncItem calendarSyncItemData = (SyncItem) changeArray[pos].get2(ResultCodes.CHANGE);
         if ((calendarSyncItemData.getId() == localId) &&
                (calendarSyncItemData.getUpdateType() == updateType))
         {
            getCredentials().getChangeLog((short) 0).remove(changeArray[pos]);
            getConfig().completePending(calendarSyncItemData.getId(), calendarSyncItemData.getLocalChangeCount(), calendarSyncItemData.getRemoteChangeCount());
            break;
         }
      }
   }

   @Override
   protected boolean handleItemFailure(SyncItem syncItem, ResultCode result) {
      // Returns true for every item and result.
      return true;
   }

   @Override
   public SyncProperties getSyncOptions() {
      SyncProperties syncProperties = getSyncContext().sendPendingTransmissions().getTruncation();
      // Filter windows above 30 days are raised to 120 on the returned object itself; for example,
      // 60 becomes 120, while 30 stays 30.
      if (syncProperties.getFilteredDays() > 30) {
         syncProperties.setFilteredDays(120);
      }

      return syncProperties;
   }

   @Override
   public synchronized ResultCode finish() {
      // Items are committed before the store state is reset and the keys are reset.
      getConfig().refresh();

      getMetadata().getSyncState();

      // syncMode comes from the superclass; the data store count is set to 0 only in normal mode.
      if (syncMode == SyncFlags.MODE_NORMAL) {
         getConfig().saveDataStoreCount(0);
      }

      // Reset the sync keys for the store
      getSyncContext().sendPendingTransmissions().getSyncKeyMap().reset();

      // Schedule a folder sync
      getSyncContext().releaseSyncAdapter().syncFolders(null);

      // Clear the sync cache
      getSyncContext().sendPendingTransmissions().getKeyStore().clear();

      // The result of flush(2) is the result of finish.
      return flush(2);
   }

   @Override
   public String getSyncKey(Folder folder) {
      // Keys are stored per folder server id, as written by handleSyncResult.
      return syncKeyStore.getKey(folder.getServerId());
   }
}

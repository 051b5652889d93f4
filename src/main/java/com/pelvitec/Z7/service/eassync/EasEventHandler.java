/*
 * Entry point for an account's sync work. Each public method builds one account task, passes this
 * handler to it and enqueues it, so the order in which work actually runs is set by the task queue
 * rather than by these calls. scheduleSync starts with a policy download when the account reports
 * active, and with account validation otherwise. syncEmails may send device settings first and
 * then reaches the folder sync through an EmailsSyncCallback. scheduleEmailsSync chooses between a
 * full folder sync and a content sync of the known syncable folders.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eas.account.AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.account.ChainedTask;
import com.pelvitec.Z7.service.eas.account.DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.account.FolderSyncTask;
import com.pelvitec.Z7.service.eas.account.GalSearchTask;
import com.pelvitec.Z7.service.eas.account.SendEmailTask;
import com.pelvitec.Z7.service.eas.account.SyncContentTask;
import com.pelvitec.Z7.service.eas.account.ValidateAccountTask;
import com.pelvitec.Z7.service.eas.sync.FolderCache;
import com.pelvitec.contacts.ContactSyncer;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.SettingsListener;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.deviceinfo.DeviceInfoContainer;
import com.pelvitec.policy.PolicyHolder;
import com.pelvitec.e.task.SettingsTask;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class EasEventHandler {
   private EasAccount context;

   protected EasEventHandler( EasAccount context) {
      this.context = context;
   }

   public EasAccount getContext() {
      return context;
   }

   public void scheduleSync( SyncRequestContext syncRequest) {

      // An active account goes straight to the policy download; any other account first gets a
      // ValidateAccountTask with the same request.
      if (context.sendPendingTransmissions().isActive()) {
         startSync( syncRequest);
      } else {
         new ValidateAccountTask( syncRequest, this).enqueue();
      }
   }

   public void startSync( SyncRequestContext syncRequest) {
      new DownloadPoliciesTask( syncRequest, this).enqueue();
   }

   public void syncFolderState( SyncRequestContext syncRequest) {
      // The policy is read from the account when this method runs, not when the acknowledge task
      // later executes.
      PolicyHolder policy = getContext().sendPendingTransmissions().getPolicy();
      new AcknowledgePoliciesTask( syncRequest, this, policy).enqueue();
   }

   /**
    * Above protocol 2.5 (which has no Settings command) device info is sent first and the folder sync runs
    * from the callback; otherwise the folder sync starts at once.
    */
   public void syncEmails( SyncRequestContext syncRequest) {
      if (!context.createSyncAdapter().getConnection().getSettings().isLegacyProtocol()) {
         DeviceInfoContainer container = new DeviceInfoContainer();
         // The device info is filled from the account's user info before the settings request is
         // built around it.
         container.setDeviceInformation( context.buildUserInfo());
         ExchangeService ce = context.createSyncAdapter();
         SettingsListener listener = context.getResponseHandlers().getSettingsListener();
         SettingsTask request = new SettingsTask( ce, listener, container);
         // The settings request is wrapped in a ChainedTask whose EmailsSyncCallback calls
         // syncFolders with this same syncRequest.
         new ChainedTask( context, request, new EmailsSyncCallback( this, syncRequest)).enqueue();
      } else {
         syncFolders( syncRequest);
      }
   }

   public void syncFolders( SyncRequestContext syncRequest) {
      if ( Z7Logger.isLoggable(Level.FINE)) {
         Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - execute folder sync");
      }
      // A null request is accepted here; scheduleEmailsSync, the content handler and the ping
      // listener all pass null.
      new FolderSyncTask( syncRequest, this).enqueue();
   }
   
   public void syncItem( Folder folder) {
      new SyncContentTask( folder, this).enqueue();
   }
   
   /**
    * This overload and its neighbours each build a single SyncContentTask, whether given one
    * folder, an array or a list.
    */
   public void syncItems( Folder[] folders) {
      new SyncContentTask( folders, this).enqueue();
   }
   
   public void syncItemList( List<Folder> items) {
      new SyncContentTask( items, this).enqueue();
   }
   
   public void scheduleEmailsSync() {

      if ( Z7Logger.isLoggable(Level.FINE) ) {
         Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - execute sync");
      }

      // With no known folders a full folder sync runs instead; otherwise only syncable folders are
      // synced, in priority order.
      List<Folder> pendingFolders = getSyncQueue().getFolders();
      if (pendingFolders.isEmpty()) {
         syncFolders( null);
      } else {
         // Only syncable folders are copied into a new list, and the cached list is left
         // unchanged.
         List<Folder> folders = new LinkedList<Folder>();
         for (Folder folder: pendingFolders) {
            if (folder.isSyncable()) {
               folders.add( folder);
            }
         }
         // Collections.sort is stable, so folders of type 2 move to the front and the rest keep
         // their cached order. For example, cached [A type 1, B type 2 not syncable, C type 2]
         // gives [A, C], which sorts to [C, A].
         Collections.sort( folders, new PendingPriorityComparator( this));
         syncItemList( folders);
      }
   }

   private FolderCache getSyncQueue() {
      // The queue is the account's folder cache, the same cache that EasSyncHandlerBase.findFolder
      // searches.
      return getContext().sendPendingTransmissions().getFolders();
   }
   
   public void addEmail( int srcFolderId, int srcMessageId, EmailMessage email, int dstFolderId) {
      new SendEmailTask( srcFolderId, srcMessageId, email, dstFolderId, this).enqueue();
  }

  public int runSyncRequest(String fragment, ContactSyncer callback) {
      GalSearchTask task = new GalSearchTask( this, fragment, callback);
      task.enqueue();
      // The task id is read after enqueue and returned; the contact syncer is handed to the task
      // unchanged.
      return task.getTaskId();
  }
}

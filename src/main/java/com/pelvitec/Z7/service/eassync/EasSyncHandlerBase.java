/*
 * Base class for the EAS content handlers. It keeps the account alongside the generic sync handler
 * and implements the folder lookup and result delivery of EasSyncOperations. queueResult does not
 * process a response itself: it posts a SyncResultRunnable to the dispatcher's handler, so the
 * subclass's handleSyncResult runs later, when that handler runs the posted task.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.sync2.SyncContentHandlerImpl;
import com.pelvitec.sync2.SyncObserver;
import com.pelvitec.sync2.SyncService;
import com.pelvitec.sync2.SyncSession;
import com.pelvitec.sync2.TxLogManager;

public abstract class EasSyncHandlerBase
   extends SyncContentHandlerImpl
   implements EasSyncOperations
{
   private EasAccount syncContext;
   
   public EasSyncHandlerBase(EasAccount syncContext,
                             ClientCore account,
                             TaskScheduler scheduler, 
                             short storeId,
                             SyncObserver syncCompletionHandler,
                             SyncService syncServiceImpl,
                             SyncSession session,
                             TxLogManager logManager,
                             boolean localTransactionLogAvailable) 
   {
      super(account, scheduler,storeId,
               syncCompletionHandler, syncServiceImpl, 
               session, logManager, localTransactionLogAvailable);
      
      this.syncContext = syncContext;
   }
   
   public EasAccount getSyncContext() {
      return syncContext;
   }
   
   @Override
   public final void queueResult(Folder folder, SyncResponse response) {
      getDispatcher().getHandler().post( new SyncResultRunnable( this, folder, response));
   }
   
   protected abstract void handleSyncResult( Folder folder, SyncResponse response);

   /**
    * The account's own copy of the folder, or the folder itself when the account does not know it.
    */
   public Folder findFolder(Folder folder) {
      Folder known = syncContext.sendPendingTransmissions().getFolders().findFolder(folder.getServerId());
      // Falls back to the given folder when the account's folder cache has no folder with that
      // server id.
      return known != null ? known : folder;
   }
      
}

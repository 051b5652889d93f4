/*
 * Runnable that EasSyncHandlerBase.queueResult posts; run() hands the stored folder and response
 * to the owner's handleSyncResult.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncResponse;

class SyncResultRunnable 
implements Runnable 
{
   final EasSyncHandlerBase owner;
   final Folder request;
   final SyncResponse response;
   
   SyncResultRunnable( EasSyncHandlerBase owner, Folder request, SyncResponse response) {
      this.owner = owner;
      this.request = request;
      this.response = response;
   }
   
   @Override
   public void run() {
      owner.handleSyncResult( request, response);
   }
}

/*
 * Action that EasEventHandler.syncEmails chains to its settings request; run() continues with
 * syncFolders for the same sync request.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.eas.account.Action;

class EmailsSyncCallback 
implements Action 
{
   final EasEventHandler outer;
   final SyncRequestContext syncRequest;
   
   EmailsSyncCallback( EasEventHandler outer, SyncRequestContext syncRequest) {
      this.outer = outer;
      this.syncRequest = syncRequest;
   }
   
   @Override
   public void run() {
      outer.syncFolders( syncRequest);
   }
}

/*
 * Account validation task that also serves as a ping listener. execute and handleResult do
 * nothing, and handleKnownError returns false for every error. A failure is recorded and resolved,
 * and handleFailure runs unless isAccessDenied then reports true. Resolved folders go to
 * getAccount2().syncItems, and a push request goes to syncFolders(null).
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.eas.account.EasTask;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.ping.PingListener;

public class ValidateAccountHandler 
   extends EasTask 
   implements PingListener
{
   public ValidateAccountHandler(EasEventHandler account) {
      super(TaskType.EAS_VALIDATE_ACCOUNT, account);
   }

   @Override
   protected boolean handleKnownError( EasException e) {
      return false;
   }
   
   @Override
   public void execute() { 
   }
   
   @Override
   protected void handleResult() {
   }

   @Override
   public void onFailure( EasException e) {
      setLastError( e);
      resolveError( e);
      if (!isAccessDenied()) {
         handleFailure();
      }
   }

   @Override
   public void onFoldersResolved(Folder[] folders) {
      getAccount2().syncItems( folders);
   }

   @Override
   public void onPushRequested() {
      getAccount2().syncFolders( null);
   }
}

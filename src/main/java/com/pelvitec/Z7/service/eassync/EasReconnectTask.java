/*
 * Runs one scheduled reconnect for an account. Under the account's reconnectLock it checks and
 * clears the pending flag, and returns at once if cancelReconnect already cleared it. Otherwise it
 * starts a folder sync outside the lock.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * ActiveSync reconnection task
 */
class EasReconnectTask implements Runnable {
    
  final EasAccount account;
  
  EasReconnectTask(EasAccount account){
    this.account=account;
  }

  @Override
  public void run() {
    synchronized(account.reconnectLock){
      if (!account.reconnectPending){
        return; // cancelled
      } else{
        account.reconnectPending=false;
      }
    }
    if (Z7Logger.isLoggable(Level.FINE)){
        Z7Logger.log(Level.FINE,"EASAccount", "EAS reconnect triggered. Starting folder sync...");
    }
    account.releaseSyncAdapter().syncFolders(null);
  }

}

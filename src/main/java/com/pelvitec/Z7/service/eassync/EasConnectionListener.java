/*
 * Listens for connectivity changes for one EasAccount. Connecting does nothing. On a disconnect,
 * if the account still reports an active connection, an email list refresh is scheduled through
 * the account's event handler.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.connection.ConnectionListener;

/**
 * EAS connectivity listener
 */
class EasConnectionListener implements ConnectionListener {
    
  final EasAccount account;
  
  EasConnectionListener(EasAccount account){
    this.account=account;
  }

  @Override
  public void onConnected() {
  }
    
  @Override
  public void onDisconnected() {

      if (account.getConnection().isConnectionActive()) {
          //scheduling email list refresh
          account.releaseSyncAdapter().scheduleEmailsSync();
      }
  }
}

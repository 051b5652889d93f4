/*
 * Supplies the value for the connection inactivity timer that runs DisconnectTask. Each get()
 * reads the current inactivity timeout from the keep-alive configuration and widens it to long.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.common.util.ValueSource;
import com.pelvitec.connection.KeepAliveConfiguration;

class ValidationTimeoutProvider implements ValueSource {
  final ConnectionManager connectionManager;
  final KeepAliveConfiguration sessionInfo;

  ValidationTimeoutProvider(ConnectionManager manager, KeepAliveConfiguration sessionContext) {
    this.connectionManager = manager;
    this.sessionInfo = sessionContext;
  }

  @Override
  public Long get() {
    return (long)sessionInfo.getInactivityTimeout();
  }
}

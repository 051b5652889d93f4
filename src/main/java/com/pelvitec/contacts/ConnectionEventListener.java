/*
 * Feeds relay session events back into the ConnectionManager. When onConnected arrives while the
 * status already reports connected, it queues a connection glitch with DISCONNECTED, rearms or
 * cancels the reconnect timer according to shouldReconnect(), and marks the keep-alive as failed.
 * On disconnect it resets the backoff, stops the reconnect timer and updates the shared status.
 */
package com.pelvitec.contacts;

import android.os.Message;

import com.pelvitec.collection.ResultCode;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ConnectionEventListener implements ConnectionListener {
  final ConnectionManager manager;

  ConnectionEventListener(ConnectionManager manager) {
    this.manager = manager;
  }

  @Override
  public void onConnected() {

    // Unexpected error on already-connected connection
    if (manager.transportStatus.isConnected()) {

      // The glitch is processed later on the handler thread, where it closes the link through
      // handleConnectionLost.
      Message.obtain(manager.handler, ConnectionManager.WHAT_CONNECTION_GLITCH, ResultCode.DISCONNECTED).sendToTarget();

      if (manager.shouldReconnect()) {
        manager.reconnectTrigger.resetTimer();
      } else {
        manager.reconnectTrigger.cancel();
      }

      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, ConnectionManager.TAG, "unexpected keepalive error");
      }

      manager.sessionTransport.markKeepAliveFailed();
    }
  }

  @Override
  public void onDisconnected() {
    manager.reconnectPolicy.reset();
    manager.reconnectTrigger.cancel();

    manager.transportStatus.onConnectedToRelay();
  }
}

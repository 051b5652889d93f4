/*
 * Fired by the connection inactivity timer, it queues a non-silent disconnect on the manager.
 */
package com.pelvitec.contacts;

class DisconnectTask implements Runnable {
  final ConnectionManager manager;

  DisconnectTask(ConnectionManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
      manager.sendDisconnect(false);
  }
}

/*
 * Runs when the dynamic configuration timer fires. If the relay link is connected, it posts
 * WHAT_DYNAMIC_CONFIG_UPDATED to the manager's handler; otherwise it rearms the same timer to try
 * again.
 */
package com.pelvitec.contacts;

class ConfigUpdateTask implements Runnable {
  final ConnectionManager manager;

  ConfigUpdateTask(ConnectionManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    if (manager.transportStatus.isConnected()) {
      manager.handler.sendEmptyMessage(ConnectionManager.WHAT_DYNAMIC_CONFIG_UPDATED);
    } else {
      // retry until connected
      manager.dynamicConfigTrigger.resetTimer();
    }
  }
}

/*
 * Watches sync status and reacts only when the change mask includes bit 0x1, the settings type
 * named in the log. It then refreshes the sync manager's settings, skipping the refresh when the
 * service has no sync manager.
 */
package com.pelvitec.Z7.service;

import android.content.SyncStatusObserver;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class SyncStatusListener
  implements SyncStatusObserver
{
  final Z7Service service;

  SyncStatusListener(Z7Service service)
  {
    this.service = service;
  }

  @Override
  public void onStatusChanged(int which)
  {
    if ((which & 0x1) != 0) {
      if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7Service", "SYNC_OBSERVER_TYPE_SETTINGS");

      if (this.service.syncManager != null)
        this.service.syncManager.refreshSyncSettings();
    }
  }
}

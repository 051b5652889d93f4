/*
 * Runnable that brings the service in line with the device state, in a fixed order within one
 * run() call. It first rechecks the current platform accounts and refreshes sync settings. It then
 * reads the active network and reports connectivity and type through onNetworkStateChanged.
 * Finally it logs a diagnostics report at INFO.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.NetworkType;

import java.util.logging.Level;

class NetworkStateTask
  implements Runnable
{
  final Z7Service service;

  NetworkStateTask(Z7Service service)
  {
    this.service = service;
  }

  @Override
  public void run()
  {
    Account[] accounts = this.service.accountManager.getAccounts();
    this.service.checkAccounts(accounts);

    this.service.syncManager.refreshSyncSettings();

    ConnectivityManager manager = (ConnectivityManager)this.service.getSystemService("connectivity");
    NetworkInfo info = manager.getActiveNetworkInfo();

    if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "Z7Service", "--- network info " + info + " ---");

    // A null NetworkInfo means there is no active network, so it counts as disconnected, and that
    // null is still passed to NetworkType.fromNetworkInfo.
    boolean connected = (info != null) && (info.isConnected());

    this.service.onNetworkStateChanged(connected, NetworkType.fromNetworkInfo(info));

    if (Z7Logger.isLoggable(Level.INFO))
      Z7Logger.log(Level.INFO, "Z7Service", this.service.serviceContext.getDiagnosticsReport());
  }
}

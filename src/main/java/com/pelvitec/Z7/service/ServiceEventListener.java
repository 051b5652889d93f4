/*
 * Adapts monitor events to the service. Network changes are logged and forwarded to
 * onNetworkStateChanged, and battery state is rebroadcast as a BatteryEvent intent. Actions with
 * extras go to the upgrade checker when one exists and otherwise trigger a connection refresh.
 * Power-state events and plain actions are ignored.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.NetworkType;

import java.util.logging.Level;

class ServiceEventListener
  implements MonitorListener
{
  final Z7Service service;

  ServiceEventListener(Z7Service service)
  {
    this.service = service;
  }

  @Override
  public void onPowerState(boolean powerOn)
  {
  }

  @Override
  public void onNetworkChange(boolean connected, NetworkType type)
  {
    if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7Service", "onConnectionEvent " + connected);

    this.service.onNetworkStateChanged(connected, type);
  }

  @Override
  public boolean shouldNotifyBattery(boolean batteryOk)
  {
    // setPackage limits delivery to receivers in the service's own package.
    Intent localIntent = new Intent("intent.seven.Z7.BatteryEvent").setPackage(this.service.getPackageName());
    localIntent.putExtra("battery_ok", batteryOk);

    this.service.serviceContext.getContext().sendBroadcast(localIntent);

    // Returns true after broadcasting, whatever the value of batteryOk.
    return true;
  }

  @Override
  public void onAction(String action)
  {
  }

  @Override
  public void onActionWithExtras(String action, Bundle extras)
  {
    // Only one of the two paths runs: when an upgrade checker is present, the connection refresh
    // is skipped.
    if (this.service.upgradeChecker != null)
      this.service.upgradeChecker.handleEvent(action, extras);
    else
      this.service.refreshConnectionState();
  }
}

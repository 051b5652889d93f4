package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class BatteryReceiver extends BroadcastReceiver {

    final ReceiverManager manager;
    private static final int LOW_BATTERY = 15;

    BatteryReceiver(final ReceiverManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean ok = true;
        String action = intent.getAction();
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7BroadcastReceiverHelper", "Received battery intent: " + intent);
        }
        if (Intent.ACTION_BATTERY_OKAY.equals(action) || Intent.ACTION_POWER_CONNECTED.equals(action)) {
            ok = true;
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            ok = false;
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if (scale > 0)
                level = level * 100 / scale;
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7BroadcastReceiverHelper", "BATTERY_CHANGED. level="+ level + " scale="+scale + " status="+status);
            }
            ok = ((level < LOW_BATTERY) && (status != BatteryManager.BATTERY_STATUS_CHARGING)) ? false : true;
        }
        if (manager.listener.shouldNotifyBattery(ok) == true) {
            if (ok == false) {
                //battery is low, register for ok
                manager.startBatteryOkMonitor();
            } else {//battery is ok, register for low
                manager.startBatteryLowMonitor();
            }
        }
    }

}

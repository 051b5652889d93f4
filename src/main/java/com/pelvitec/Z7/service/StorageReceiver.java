package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StorageReceiver extends BroadcastReceiver {

    final ReceiverManager manager;

    StorageReceiver(final ReceiverManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
            manager.listener.onPowerState(true);
            //now register for storage low and unregister from storage ok
            manager.startStorageLowMonitor();
        } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            manager.listener.onPowerState(false);
            //now register for storage ok and unregister from storage low
            manager.startStorageOkMonitor();
        }
    }
}

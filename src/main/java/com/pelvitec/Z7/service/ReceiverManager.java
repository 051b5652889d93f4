package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/*
 *A component that controls broadcast receiver lifecycle
 */
public class ReceiverManager {
    private BroadcastReceiver storageReceiver = null;
    private BroadcastReceiver batteryReceiver = null;
    private BroadcastReceiver mediaReceiver = null;
    private BroadcastReceiver connectivityReceiver = null;
    private BroadcastReceiver emailReceiver = null;

    private Context context;
    MonitorListener listener;

    public ReceiverManager(Context context, MonitorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /*
     * Monitors about Connectivity State Changes
     */
    public void startConnectivityMonitor() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
        }
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopConnectivityMonitor() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /*
     * Replaces the storage receiver with a fresh one
     */
    private void resetStorageReceiver() {
        stopStorageMonitor();
        storageReceiver = new StorageReceiver(this);
    }

    /*
     * Monitors for low storage
     */
    public void startStorageLowMonitor() {
        resetStorageReceiver();
        context.registerReceiver(storageReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
    }

    /*
     * Monitors when storage is okay
     */
    public void startStorageOkMonitor() {
        resetStorageReceiver();
        context.registerReceiver(storageReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK));
    }

    public void stopStorageMonitor() {
        if (storageReceiver != null) {
            context.unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }
    }

    /*
     * Replaces the battery receiver with a fresh one
     */
    private void resetBatteryReceiver() {
        stopBatteryMonitor();
        batteryReceiver = new BatteryReceiver(this);
    }

    public void stopBatteryMonitor() {
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    /*
     * Monitors about battery state changes
     */
    public void startBatteryChangedMonitor() {
        resetBatteryReceiver();
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /*
     * Monitors about battery low state changes
     */
    public void startBatteryLowMonitor() {
        resetBatteryReceiver();
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    /*
     * Monitors about battery ok state changes
     */
    public void startBatteryOkMonitor() {
        resetBatteryReceiver();
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    /*
    * Replaces the media receiver with a fresh one
    */
    private void resetMediaReceiver() {
        stopMediaMonitor();
        mediaReceiver = new MediaReceiver(this);
    }

    public void startMediaMonitor() {
        resetMediaReceiver();
        context.registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL));
        context.registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        context.registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_EJECT));
        context.registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_REMOVED));
    }

    public void stopMediaMonitor() {
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /*
     * Monitors email and chat events
     */
    public void startEmailMonitor() {
        if (emailReceiver == null) {
            emailReceiver = new EmailReceiver(this);
            context.registerReceiver(emailReceiver, new IntentFilter("com.pelvitec.Z7.EMAIL_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(emailReceiver, new IntentFilter("com.pelvitec.Z7.EMAIL_SENT"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(emailReceiver, new IntentFilter("com.pelvitec.Z7.EMAIL_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(emailReceiver, new IntentFilter("com.pelvitec.Z7.IM_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(emailReceiver, new IntentFilter("com.pelvitec.Z7.IM_SENT"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(emailReceiver, new IntentFilter("com.pelvitec.Z7.CHAT_REMOVED"), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void stopEmailMonitor() {
        if (emailReceiver != null) {
            context.unregisterReceiver(emailReceiver);
            emailReceiver = null;
        }
    }
}

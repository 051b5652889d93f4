package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.NetworkType;

import java.util.logging.Level;

class ConnectivityReceiver extends BroadcastReceiver {

    final ReceiverManager manager;

    ConnectivityReceiver(final ReceiverManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7BroadcastReceiverHelper", "onReceive(): " + intent);
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            //Handling potential network state changes
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                int type = networkInfo.getType();
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7BroadcastReceiverHelper", "networkInfo = " + networkInfo.toString());
                }
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7BroadcastReceiverHelper", "networkInfo: " + type + ", " + networkInfo.getTypeName() + ", " + networkInfo.getReason());
                }
                //Only handling mobile and wifi case
                if (IpcUtils.isMobileNetwork(networkInfo) || type == ConnectivityManager.TYPE_WIFI) {
                    boolean isUp = (!networkInfo.isAvailable()) || (!networkInfo.isConnected()) ? false : true;
                    manager.listener.onNetworkChange(isUp, NetworkType.fromNetworkInfo(networkInfo));
                }
            }
        }
    }
}

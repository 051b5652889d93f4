package com.pelvitec.Z7.service;

import android.os.Bundle;

import com.pelvitec.contacts.NetworkType;

public interface MonitorListener {

    void onAction(String action);
    void onActionWithExtras(String action, Bundle extras);
    void onPowerState(boolean isOK);
    void onNetworkChange(boolean isUp, NetworkType type);
    boolean shouldNotifyBattery(boolean isOK);
}

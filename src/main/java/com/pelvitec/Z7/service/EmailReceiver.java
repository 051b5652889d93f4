package com.pelvitec.Z7.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class EmailReceiver extends BroadcastReceiver {

    final ReceiverManager manager;

    EmailReceiver(final ReceiverManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.listener.onActionWithExtras(intent.getAction(), intent.getExtras());
    }

}

package com.pelvitec.Z7.common.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.service2.ResultListener;

/**
 * Handles incoming alarms.
 * Alarms are executed from the handler supplied to the {@link AlarmRegister}.
 */
class AlarmReceiver extends BroadcastReceiver {
    final AlarmRegister owner;
    final ResultListener callback;

    AlarmReceiver(final AlarmRegister owner, final ResultListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The lock is taken before posting, so the device stays awake until the handler runs the
        // task; AlarmTask releases it.
        owner.wakeLock.acquire();
        // The callback runs on the AlarmRegister handler's thread, not on the broadcast thread.
        owner.handler.post(new AlarmTask(this, intent));
    }
}

/*
 * Runs one alarm's callback on the handler thread, then releases the wake lock its receiver
 * acquired in onReceive, giving one release for each acquire.
 */
package com.pelvitec.Z7.common.alarm;

import android.content.Intent;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.Date;
import java.util.logging.Level;

class AlarmTask implements Runnable {
    final AlarmReceiver receiver;
    final Intent intent;
    AlarmTask(final AlarmReceiver receiver, final Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    public void run() {
        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "AlarmRegister", "Alarm triggered at " + new Date() + " by " + intent);
        // The release below runs even if onResult throws.
        try {
            receiver.callback.onResult(intent);
        } finally {
            receiver.owner.wakeLock.release();
        }
    }
}

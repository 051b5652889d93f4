/*
 * Registers alarms and broadcast receivers whose callbacks run on the Handler given here, keeping
 * a partial wake lock held from delivery until the callback ends. registerReceiver builds an
 * AlarmReceiver that shares this instance's wakeLock and handler; its onReceive acquires the lock
 * and posts an AlarmTask, which releases it when done. createPendingIntent wraps a broadcast
 * limited to this app's package, schedule and scheduleAt pass it to AlarmManager as a wall-clock
 * wakeup alarm, and cancelAlarm removes it.
 */
package com.pelvitec.Z7.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.ResultListener;

import java.util.Date;
import java.util.logging.Level;

/**
 * Handles registration of alarms.
 */
public class AlarmRegister {
    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Package-visible so AlarmReceiver can acquire it and AlarmTask can release it.
     */
    final PowerManager.WakeLock wakeLock;
    final Handler handler;

    public AlarmRegister(final Context context, final Handler handler) {
        this.context = context;
        this.handler = handler;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.pelvitec.Z7.WakeLock.Alarms");
        // Reference counting pairs each acquire in onReceive with one release in AlarmTask, so
        // overlapping alarms keep the device awake until the last callback finishes.
        wakeLock.setReferenceCounted(true);
    }

    public PendingIntent createPendingIntent(final Intent intent) {
        // With request code 0 and FLAG_CANCEL_CURRENT, an existing PendingIntent for an intent
        // that matches (extras ignored) is cancelled and replaced, so the newest extras win;
        // setPackage also changes the caller's intent.
        return PendingIntent.getBroadcast(context, 0, intent.setPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Registers a broadcast receiver.<br>The receiver will be invoked on the
     * handler thread given to this instance.
     * @param filter The filter to look for
     * @param callback The callback to invoke when the event occurs
     * @return The receiver object which can be used to unregister the receiver
     */
    public BroadcastReceiver registerReceiver(final IntentFilter filter, final ResultListener callback) {
        if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "AlarmRegister", "Registering broadcast receiver for " + filter);
        final AlarmReceiver receiver = new AlarmReceiver(this, callback);
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    public void scheduleAt(final PendingIntent intent, final Date date) {
        schedule(intent, date.getTime());
    }

    public void schedule(final PendingIntent intent, final long time) {
        if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "AlarmRegister", "Registering alarm " + intent.getTargetPackage() + " at " + time);
        // RTC_WAKEUP takes milliseconds since the epoch and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
    }

    public void cancelAlarm(final PendingIntent intent) {
        if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "AlarmRegister", "Cancelling alarm " + intent);
        alarmManager.cancel(intent);
    }

    public Context getContext() {
        return this.context;
    }
}

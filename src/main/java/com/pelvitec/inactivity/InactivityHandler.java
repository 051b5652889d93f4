/*
 * Keeps one system alarm set at the earliest trigger time among its callbacks. pending holds
 * callbacks sorted by time and is guarded by synchronizing on the list; expired holds callbacks
 * whose time is 0. When a trigger time changes or the alarm fires, update moves zeroed callbacks
 * to expired, posts those that are due to the Handler, and reschedules the alarm for the new head.
 * A callback returns from expired to pending when onTriggerChanged sees it get a nonzero time.
 */
package com.pelvitec.inactivity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.util.ValueSource;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class InactivityHandler implements InactivityListener {
    
    public InactivityHandler(Handler handler, AlarmRegister alarmScheduler) {
        this.handler = handler;
        this.alarmScheduler = alarmScheduler;
        // A single pending intent with a fixed action serves every schedule and cancel, and the
        // receiver listens for that same action.
        this.alarmIntent = alarmScheduler.createPendingIntent(
                new Intent(ALARM_INTENT));
        alarmScheduler.registerReceiver(
                new IntentFilter(ALARM_INTENT),
                new InactivityAlarmReceiver(this));
    }
    
    public InactivityCallback createCallback(String name, ValueSource timeSource, Runnable callback) {
        return addCallback(name,
                timeSource,
                callback,
                true);
    }
    
    public InactivityCallback addCallback(String name, ValueSource timeSource, Runnable callback, boolean active) {
        final InactivityCallback result;
        
        result = new InactivityCallback(name, timeSource, callback, this);
        // A new callback's time is 0, so even an active one lands in expired: update's moveExpired
        // moves it straight out of pending.
        if(active == false) {
            expired.add(result);
        } else {
            synchronized(pending) {
                pending.add(result);
                update();
                scheduleAlarm();
            }
        }
        return result;
    }
    
    @Override
    public void onTriggerChanged(InactivityCallback callback) {
        synchronized(pending) {
            // A zeroed callback stays in pending until update's moveExpired moves it to expired.
            if (isUnset(callback.getTriggerTime())) {
                if(Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG,
                            "An inactivity callback was disabled, updating alarm time: "
                            + callback.getName());
                }
            } else {
                if(Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, TAG,
                            "Detected activity, (re)scheduling alarm: " + callback.getName());                    
                }
                // Only a callback found in expired is re-added, so pending never holds it twice;
                // one already pending is just re-sorted by update.
                if(expired.remove(callback)) {
                    pending.add(callback);
                }
            }
            update();
        }
    }
    
    /**
     * Callers must hold the monitor of pending; addCallback, onTriggerChanged and the alarm
     * receiver all do.
     */
    final void update() {
        moveExpired();
        
        // After moveExpired the head has a nonzero time, so this checks whether the earliest real
        // trigger has been reached.
        if(hasExpiredCallback()) {
            if(Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "Triggering inactivity callback.");
            }
            
            /*
             * Cancel because we are about to trigger the alarm
             */
            cancelAlarm();
            
            InactivityCallback earliest;
            long maxTime;
            
            earliest = (InactivityCallback) pending.get(0);
            // Only callbacks with exactly this time are posted; with the head at 1000, the next at
            // 1005 and now 1010, the second stays in pending and scheduleAlarm targets 1005.
            maxTime = earliest.getTriggerTime();
            
             /*
              * Post the earliest callback and every other callback that
              * expires at the same time; posting resets their trigger time
              */
            earliest.post(handler);
            
            for(int i = 1, n = pending.size(); i < n; ++i) {
                InactivityCallback callback;
                
                callback = (InactivityCallback) pending.get(i);
                if(callback.getTriggerTime() != maxTime) {
                    break;
                }
                
                callback.post(handler);
            }
            
            /*
             * Move all expired callbacks to the expired list
             */
            moveExpired();            
        }
        scheduleAlarm();
    }
    
    private void moveExpired() {
        InactivityCallback callback;
        
        // Times change outside the list, so it is re-sorted before zeros are taken from the front.
        Collections.sort(pending, comparator);
        
        for(Iterator i = pending.iterator(); i.hasNext(); ) {
            callback = (InactivityCallback) i.next();
            // Zero times sort first, so the first nonzero time ends the scan.
            if(callback.getTriggerTime() > 0) {
                break;
            }
            
            i.remove();
            expired.add(callback);
        }
    }
    
    private void scheduleAlarm() {
        InactivityCallback next;
        long nextTime, timeFromNow;
        
        next = pending.size() > 0 ? (InactivityCallback) pending.get(0) : null;
        nextTime = next != null ? next.getTriggerTime() : 0;
        
        // An unchanged head time keeps the registered alarm; an empty pending list means 0 and no
        // alarm.
        if(nextTime == alarmTime) {
            return;
        }
        cancelAlarm();
        
        alarmTime = nextTime;
        
        if(alarmTime > 0L) {
            // Seconds from now, used only in the log.
            timeFromNow = (alarmTime - System.currentTimeMillis()) / 1000L;
            
            if(Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG,
                        "Registering inactivity alarm at "
                        + alarmTime
                        + "("
                        + timeFromNow
                        + "sec from now)");
            }
            alarmScheduler.schedule(alarmIntent, alarmTime);
        } else {
            if(Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "No inactivity callbacks enabled, not scheduling new inactivity alarm.");
            }
        }
    }
    
    private void cancelAlarm() {
        // 0 means no alarm is registered, so there is nothing to cancel.
        if(alarmTime <= 0L) {
            return;
        }
        
        alarmScheduler.cancelAlarm(alarmIntent);
        alarmTime = 0L;
    }
    
    private boolean hasExpiredCallback() {
        return pending.size() > 0
               && System.currentTimeMillis() >= ((InactivityCallback) pending.get(0)).getTriggerTime();
    }
    
    private static boolean isUnset(long triggerTime) {
        return triggerTime == 0;
    }
    
    /**
     * Time of the registered alarm in milliseconds, or 0 when none is set.
     */
    private long alarmTime;
    /**
     * Package-visible so InactivityAlarmReceiver can lock it while calling update.
     */
    final List pending = new ArrayList();
    private final List expired = new ArrayList();
    private final PendingIntent alarmIntent;
    private final AlarmRegister alarmScheduler;
    private final Handler handler;
    private static final String TAG = "InactivityHandler";
    private static final String ALARM_INTENT = "com.pelvitec.Z7.service.InactivityAlarm";
    private static final Comparator comparator = new CallbackTimeComparator();
}

/*
 * One named timer entry owned by InactivityHandler: a trigger time of 0 means disabled, resetTimer
 * sets now plus the delay from timeSource, and cancel sets 0. Each real change of the time is
 * reported to the listener, which re-sorts its lists and reschedules the alarm. post clears the
 * time and hands the Runnable to a Handler. A ReentrantLock guards these updates and is released
 * before the listener is called.
 */
package com.pelvitec.inactivity;

import android.os.Handler;

import com.pelvitec.Z7.common.util.ValueSource;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public class InactivityCallback {
    
    InactivityCallback(String name, ValueSource timeSource, Runnable callback, InactivityListener listener) {
        this.name = name;
        this.timeSource = timeSource;
        this.callback = callback;
        this.listener = listener;
    }
    
    /**
     * @return the name of this callback.
     */
    public String getName() {
        return name;
    }
    
    public void post(Handler handler) {
        lock.lock();
        try {
            // Zeroed without notifying the listener; the handler's next moveExpired moves this
            // callback to its expired list.
            triggerTime = 0;
            if(Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Posting inactivity callback: " + name);
            }
            handler.post(callback);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * @return Timestamp when alarm should be triggered;
     * 0 if the alarm should not be triggered.
     */
    public long getTriggerTime() {
        return triggerTime;
    }
    
    public void resetTimer() {
        lock.lock();
        try {
            final long time;
            
            time = computeTriggerTime();
            setTriggerTime(time);
        } finally {
            releaseHolds(false);
        }
    }
    
    public void cancel() {
        lock.lock();
        try {
            setTriggerTime(0);
        } finally {
            releaseHolds(false);
        }
    }
    
    private long computeTriggerTime() {
        final long triggerTime;
        
        lastActivityTime = System.currentTimeMillis();
        
        // timeSource must yield a Long in milliseconds; for example, now 1,000,000 plus 30,000
        // gives a trigger at 1,030,000.
        triggerTime = lastActivityTime + ((Long) timeSource.get()).longValue();
        return triggerTime;
    }
    
    private void setTriggerTime(long triggerTime) {
        // An unchanged time, such as cancel on an already cancelled callback, notifies nobody.
        if(this.triggerTime == triggerTime) {
            return;
        }
        
        this.triggerTime = triggerTime;
        
        // Every hold is dropped before the listener, which locks the handler's pending list, is
        // called; the finally in the caller then finds no hold to release.
        releaseHolds(true);
        if(Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Notifying listener of changed trigger time of " + name);
        }
        listener.onTriggerChanged(this);
    }
    
    private void releaseHolds(boolean all) {
        while(lock.getHoldCount() > 0) {
            lock.unlock();
            if(all == false) {
                break;
            }
        }
    }
    
    private long lastActivityTime;
    private final String name;
    private final ValueSource timeSource;
    private final Runnable callback;
    /**
     * Volatile because the handler and comparator read it without taking this lock.
     */
    private volatile long triggerTime;
    private final ReentrantLock lock = new ReentrantLock();
    private final InactivityListener listener;
    private static final String TAG = "InactivityCallback";
}

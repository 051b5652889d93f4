package com.pelvitec.Z7.service.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.collection.ResultCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

public class ClientScheduler {
    int nextId;
    boolean running;
    List queue;
    ClientCore dispatcher;
    private Comparator comparator = new EntryComparator(this);
    Runnable runCallback = new CallbackRunner(this);
    protected Object lock = new Object();
    protected final Handler handler;
    
    
    public ClientScheduler(Looper looper, ClientCore dispatcher) {
        handler = new Handler(looper);
        this.dispatcher = dispatcher;
        nextId = 0;
        running = false;
        queue = new ArrayList();
    }


    public boolean schedule(CallbackHandler handler, Z7ClientTask task, long dueTime) {
        ScheduledCallback callback = null;
        synchronized (queue) {
            // Milliseconds are truncated to whole seconds, so 1500 ms becomes 1 s and anything
            // under 1000 ms runs immediately.
            // The delay is then stored as an absolute uptime in milliseconds.
            dueTime = SystemClock.uptimeMillis() + (dueTime/1000)*1000;
            callback = new ScheduledCallback(nextId++, dueTime, handler, task);
            if(Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST,"Z7ClientScheduler", "ScheduleCallback (qSize:"+queue.size()+"):" + task + " in "+dueTime);
            }
            // An empty queue needs no sort, and the new entry is the one to post.
            if(queue.isEmpty()) {
                queue.add(0, callback);
            } else {
                queue.add(callback);
                // Sorting by due time makes entry 0 the earliest due, which is the one posted
                // below.
                Collections.sort(queue, comparator);
                // Pick the next callback
                callback = (ScheduledCallback) queue.get(0); // next
            }
        }
        if(callback != null) {
            // Posting replaces whatever was pending, so only the head entry ever has a timer.
            scheduleEntry(callback);
        }
        return true;
    }
    
    protected boolean scheduleEntry(ScheduledCallback callback) {
        // Removing the pending runnable first keeps at most one post of runCallback on the
        // handler.
        cancelPending();
        
        // We schedule one only here, since the execution runs through the queue one by one
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST,"Z7ClientScheduler", "schedule " + callback + " , due in "+callback.dueTime);
        }
        // The stored absolute uptime in milliseconds is what postAtTime expects.
        handler.postAtTime(runCallback, callback.dueTime);
        return true;
    }
    
    
    protected void runNext() {
        ScheduledCallback callback = null;
        synchronized (queue) {
            if(!queue.isEmpty()) {
                callback = (ScheduledCallback) queue.get(0);
                // The entry is dropped before execution, so an error result never retries it.
                queue.remove(0); // we consider this one executed now, no matter what it returns
            }
        }
        if(callback != null) {
            running = true;
            ResultCode res = callback.execute();
            if(ResultCode.isError(res) ) {
                if(Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE,"Z7ClientScheduler", "Error executing callback" + res);
                }
            }
            running = false;
        }
        // After one execution the new head is posted, chaining the queue one entry at a time.
        synchronized (queue) {
            if(!queue.isEmpty()) {
                scheduleEntry( (ScheduledCallback)queue.get(0) );
                // schedule timer for next
            }
        }
    }

    protected void cancelPending() {
        handler.removeCallbacks(runCallback);
    }
    


}

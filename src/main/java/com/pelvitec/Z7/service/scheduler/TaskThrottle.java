/*
 * Counts dispatch slots and holds up to 500 queued tasks, with every method locked on the
 * throttle. Each acquire takes one of 101 slots and counts one active task. Release only lowers
 * the active count, and all slots come back at once, to 101, when that count reaches zero.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

/**
 * 
 *         Implements a throttle for multithreaded task queue dispatch
 * 
 */
public class TaskThrottle {

    private int                available = 101;
    private int                activeCount = 0;
    private ArrayBlockingQueue queue     = new ArrayBlockingQueue(500);

    public synchronized int getAvailable() {
        return available;
    }

    public synchronized void acquire() {
        activeCount++;
        available--;
    }

    public synchronized void enqueue(Task t) {
        // add throws IllegalStateException once 500 tasks are queued.
        queue.add(t);
    }

    public synchronized Task dequeue() {
        Task task = null;
        try {
            // Peeking first keeps take from blocking while the lock is held, so an empty queue
            // yields null.
            if (queue.peek() != null) {
                task = (Task) queue.take();
            }
        } catch (InterruptedException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "SyncPriority",
                        "Error Retrieving task.");
            }
        }
        return task;
    }

    public synchronized void release() {
        activeCount--;
        if (activeCount <= 0) {
            reset();
        }
    }

    private synchronized void reset() {
        activeCount = 0;
        available = 101;
    }
}

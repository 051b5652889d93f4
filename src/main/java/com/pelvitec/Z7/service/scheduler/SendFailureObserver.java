/*
 * Turns a nacked or timed-out send into a finished task. The cookie holds the task id, the task is
 * looked up in the scheduler, an error address is stored under key 10009, and the task is finished
 * as FAILED. A success only logs the task found for the cookie.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

class SendFailureObserver implements ResponseListener {

    final TaskScheduler scheduler;

    SendFailureObserver(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onNack(TransportAddress peerAddr, Object cookie, byte nackCode) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "Scheduler", "Send Failed");
        }

        if (cookie != null) {
            // The cookie must be an Integer task id, since any other non-null type throws
            // ClassCastException here; a task the scheduler no longer returns is skipped.
            Task t = scheduler.getTask(((Integer) cookie).intValue());
            if (t != null) {
                // Key 10009 carries the error for the task; onTimeout stores SEND_TIMEOUT under
                // the same key instead of SEND_FAILED.
                t.put(10009, new Address(
                        ErrorCodes.SEND_FAILED));
                scheduler.finishTask(t, ResultCode.FAILED);
            }
        }
    }

    @Override
    public void onTimeout(TransportAddress peerAddr, Object cookie) {

        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "Scheduler", "Send TimeOut");
        }
        if (cookie != null) {
            Task t = scheduler.getTask(((Integer) cookie).intValue());
            if (t != null) {
                t.put(10009, new Address(
                        ErrorCodes.SEND_TIMEOUT));
                scheduler.finishTask(t, ResultCode.FAILED);
            }
        }
    }

    @Override
    public void onSuccess(TransportAddress peerAddr, Object cookie) {
        // As in the failure paths, a null cookie finds no task.
        Task t = cookie != null ? scheduler.getTask(((Integer) cookie).intValue()) : null;
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Scheduler", "Send Succeeded "
                    + t);
        }
    }
}

package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.collection.ResultCode;

/**
 * One queued entry of the client scheduler; dueTime is an absolute uptime in milliseconds, as
 * postAtTime expects.
 */
public class ScheduledCallback {
    int id;
    long dueTime;
    CallbackHandler handler;
    Z7ClientTask task;
    

    ScheduledCallback(int id, long dueTime, CallbackHandler handler, Z7ClientTask task) {
        this.id = id;
        this.dueTime = dueTime;
        this.handler = handler;
        this.task = task;
    }
    
    
    @Override
    public String toString() {
        return "<Z7ClientCallback #"+id + " in:"+dueTime+" "+task+">";
    }
    
    ResultCode execute() {
        assert handler != null;
        return handler.handle(task);
    }
    
    long getDueTime() {
        return dueTime;
    }
}

/*
 * Holds one unit of work for a TaskProcessor: its type, payload, lifecycle state, error flag and
 * an id assigned by the processor. The constructor takes its id from the owning processor's
 * nextTaskId, and the processor hands the task to its dispatcher. setState cancels the matching
 * timeout monitor when the task leaves WAITING; startMonitoring sets WAITING before queueing a
 * monitor task whose data is this id. prepareRun decides whether a run may proceed: finished or
 * cancelling tasks pass, and tasks that need a connection are deferred while none exists, up to a
 * limit.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ResultCode;

import java.util.logging.Level;

public class Z7ClientTask {
    TaskType2 type;
    TaskState state;
    boolean running;
    boolean waitForConnection;
    
    TaskProcessor processor;
    Address error;
    Object data;
    int id = -1;
    /**
     * Counts prepareRun deferrals while waiting for a connection; nothing here resets it.
     */
    int deferCount;

    private void logWarning(final String TAG, final String message, final Object... args) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, String.format(message, args));
        }
    }
    
    private void logFine(final String TAG, final String message, final Object... args) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, String.format(message, args));
        }
    }
    
    public void setRunning(boolean run) {
        this.running = run;
    }
    
    public void setWaitForConnection(boolean wait) {
        waitForConnection = wait;
    }
    
    public int getId() {
        return id;
    }

    public TaskType2 getType() {
        return type;
    }
    
    public TaskState getState() {
        return state;
    }
    
    public TaskProcessor getProcessor() {
        return processor;
    }
    
    /**
     * Returns the data of this task, may be null.
     */
    public Object getData() {
        return data;
    }
    
    /**
     * implementation detail.
     * Sets the data of this task.
     */
    public void setData(Object data) {
        this.data = data;
    }
    
    public boolean isFinished() {
        return (state == TaskState.Z7_TASK_STATE_OK) ||
            (state == TaskState.Z7_TASK_STATE_CANCELLED) ||
            (state == TaskState.Z7_TASK_STATE_ERROR)  ||
            (state == TaskState.Z7_TASK_STATE_TIMED_OUT);
            
    }
    
    public boolean isRunning() {
        return running;
    }
    
    /**
     * Assigns ERROR directly, bypassing setState and its monitor cancellation.
     */
    public void setError(Address err) {
        state = TaskState.Z7_TASK_STATE_ERROR;
        this.error = err;
    }
    
    public Z7ClientTask(TaskProcessor processor, TaskType2 type) {
        this.type = type;
        this.state = TaskState.Z7_TASK_STATE_NEW;
        this.running = false;
        this.waitForConnection = false;
        this.processor = processor;
        this.error = null;
        this.data = null;
        this.deferCount = 0;
        assert this.processor != null;
        // The id comes from the processor, so the processor must be non-null before this call;
        // findTask, cancelTask and cancelMonitorOf all match on this id.
        this.id = this.processor.nextTaskId();
    }
    
    
    public void setState(TaskState state) {
        // Only a change out of WAITING cancels the monitor; setting WAITING again, or any change
        // from another state, leaves monitors alone.
        if(this.state != state && this.state == TaskState.Z7_TASK_STATE_WAITING) {
            //stop monitoring
            processor.cancelMonitorOf(id);
        }
        this.state = state;
    }

    /**
     * prepareRun - implementation detail.
     * Defers the task while it waits for a connection that is not there yet.
     */
    public ResultCode prepareRun() {
        ResultCode rc = ResultCode.OK;
        
        // Finished or cancelling tasks return OK without checking the connection, so cancellation
        // can go ahead.
        if (isFinished() || (state == TaskState.Z7_TASK_STATE_CANCELLING)) {
            return rc;
        }
        
        // Now check to see if we are waiting for a connection
        ConnectionManager conManager = processor.dispatcher.getConnectionController();
        if (waitForConnection && !conManager.isConnected()) {
            // Post-increment: calls that see 0 through 8 defer, so nine deferrals happen; the
            // tenth disconnected call sees 9 and returns DEFER_LIMIT_EXCEEDED.
            if (deferCount++ > 8) {
                logWarning("Z7ClientTask", "Max delay count of %s exceeded, for task id: %s type: %s, returning error from run preparation",
                        8, id, type);
                rc = ResultCode.DEFER_LIMIT_EXCEEDED;
            } else {
                
                logFine("Z7ClientTask", "Deferring task id: %s type: %s for the %s time while and waiting for a connection", id, type, deferCount);
                conManager.requestConnection(false); //retry connecting
                rc = ResultCode.DEFERRED;
                
            }
        }
        
        return rc;
    }
    
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer(60);
        buff.append("<id=").append(id).append(" type=").append(type).append(" state=").append(state).append(" err=").append(error != null).append(">");
        
        return buff.toString();
    }
    
    /**
     * Returns the owning processor's dispatcher, the same ClientCore that prepareRun asks for the
     * connection manager.
     */
    public ClientCore getConnection() {
        return processor.dispatcher;
    }
}

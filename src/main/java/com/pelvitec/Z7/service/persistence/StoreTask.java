/*
 * Base task processor for a data store tied to one account and content type. When the scheduler
 * runs a task, runTask moves WAITING to OK and CANCELLING to CANCELLED before calling
 * handleCompletion. It completes OK, ERROR, CANCELLED and TIMED_OUT tasks as they are and leaves a
 * NEW task untouched, and it returns ResultCode.OK in every case. onTaskDone throws here, so
 * subclasses must override it; they may also override isPersistent and onFinished.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskProcessor;
import com.pelvitec.Z7.service.scheduler.TaskState;
import com.pelvitec.Z7.service.scheduler.Z7ClientTask;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;

import java.util.logging.Level;

public class StoreTask extends TaskProcessor {
    /**
     * Set only through markFinished and never reset in this class; volatile so other threads see
     * the change.
     */
    protected volatile boolean finished;
    protected final short contentType;
    public final Account2 store;

    protected StoreTask (ClientCore clientCore, Account2 store, short contentType) {
        super(clientCore);
        this.contentType = contentType;
        this.store = store;
    }

    public Account2 getStore() {
        return store;
    }

    protected void markFinished() {
        finished = true;
    }

    protected boolean isPersistent() {
        // Default for stores without a persistent sync; SyncMapDataStore returns true.
        return false;
    }

    protected void onFinished() {
    }

    @Override
    public int nextTaskId() {
        // Ids come from the shared Task counter, not from this processor.
        return Task.nextId();
    }

    @Override
    public ResultCode runTask(Z7ClientTask task) {
        if ( Z7Logger.isLoggable(Level.FINEST) )
            Z7Logger.log(Level.FINEST, "Z7ClientService",
                    "Z7ClientService::processTask - start");
        TaskState state = task.getState();
        // A NEW task passes through with no state change and no completion call; a BUSY task trips
        // the assert, and with assertions disabled it is passed over without completion.
        if ( state != TaskState.Z7_TASK_STATE_NEW ) {
            if ( state == TaskState.Z7_TASK_STATE_WAITING ) {
                task.setState(TaskState.Z7_TASK_STATE_OK);
                handleCompletion(task);
            } else if ( state == TaskState.Z7_TASK_STATE_BUSY ) {
                // should not go here
                assert false;
            } else if ( state == TaskState.Z7_TASK_STATE_CANCELLING ) {
                task.setState(TaskState.Z7_TASK_STATE_CANCELLED);
                handleCompletion(task);
            } else if ( state == TaskState.Z7_TASK_STATE_OK ) {
                handleCompletion(task);
            } else if ( state == TaskState.Z7_TASK_STATE_ERROR ) {
                handleCompletion(task);
            } else if ( state == TaskState.Z7_TASK_STATE_CANCELLED ) {
                handleCompletion(task);
            } else if ( state == TaskState.Z7_TASK_STATE_TIMED_OUT ) {
                handleCompletion(task);
            }
        }

        if ( Z7Logger.isLoggable(Level.FINEST) )
            Z7Logger.log(Level.FINEST, "Z7ClientService",
                    "Z7ClientService::processTask - end");

        // The task's own outcome travels in its state, not in this result.
        return ResultCode.OK;
    }

    @Override
    public void onTaskDone(Z7ClientTask request) {
        // Any subclass whose onTaskDone is called must override it, or the call throws
        // RuntimeException.
        throw new RuntimeException("must be overriden. compatibility until all service use new TaskProcessor");
    }
}

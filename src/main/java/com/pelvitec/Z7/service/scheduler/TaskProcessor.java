package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.collection.ResultCode;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

/**
 * Keeps the local task queue and hands tasks to the dispatcher.
 */
public abstract class TaskProcessor {
    
    /** The dispatcher. */
    protected final ClientCore dispatcher;
    protected ArrayBlockingQueue localQueue;
    
    
    public TaskProcessor(ClientCore dispatcher) {
        this.dispatcher = dispatcher;
        // Bounded queue; once 1024 tasks are held, add throws IllegalStateException instead of
        // returning false.
        int capacity = 1024;
        localQueue = new ArrayBlockingQueue(capacity);
    }
    
    
    
    /**
     * Adds the task without timeout.
     * 
     * @return the task id, or 0 if the task was not added
     */
    public int addTask(TaskType2 taskType, Object data) {
        return addTaskWithTimeout(taskType, data, 0);
    }

    /**
     * Adds the task and submits it to the dispatcher with the given timeout.
     * 
     * @return the task id, or 0 if the task was not added
     */
    public int addTaskWithTimeout(TaskType2 taskType, Object data, int timeoutMs) {

        if ( Z7Logger.isLoggable(Level.FINEST) ) {
            Z7Logger.log(Level.FINEST,"Z7ClientTaskProcessor", "addLocalAsyncTask " + taskType + " :" + taskType);
        }
        
        // Create the task and add it to the local queue
        Z7ClientTask task = new Z7ClientTask(this, taskType);
        
        // A constructor never returns null, so this return is never taken.
        if ( task == null ) {
            return 0;
        }
        task.setData(data);
        task.setWaitForConnection(isAsyncTask(taskType));
        // The task is queued before submission, so the dispatcher can find it by id; on submit
        // error it is taken out again and 0 is returned.
        if (localQueue.add(task)) {
            
            // Now, try to submit the task according to the given timeout value
            ResultCode rc = dispatcher.submitRequest(task, timeoutMs);
            if (ResultCode.isError(rc)) {
                
                // failed to submit - remove from local queue.
                localQueue.remove(task);
                task = null;
            }
        } else {
            task = null;
        }
        if ( Z7Logger.isLoggable(Level.FINEST) ) {
            Z7Logger.log(Level.FINEST,"Z7ClientTaskProcessor", "addLocalAsyncTask - after adding B:" + task + "  Data:" + 0);
        }
        // 0 signals failure to callers, so a processor should not hand out 0 as a task id.
        return (task == null) ? 0 : task.getId();
    }
    
    /**
     * Removes the task with the id of the given task from the local queue.
     * 
     * @return ResultCode.OK if found, ResultCode.NOT_FOUND otherwise
     */
    public ResultCode removeTask(Z7ClientTask task) {
        ResultCode rc = ResultCode.NOT_FOUND;
        // Matches by id, not by reference, so a different object with the same id is removed.
        int taskId = task.getId();
        
        if ( Z7Logger.isLoggable(Level.FINEST) ) {
            Z7Logger.log(Level.FINEST, "Z7ClientTaskProcessor", "removeLocalTask - start B:" + null + "  Data:" + taskId);
        }
        
        Iterator i = localQueue.iterator();
        while (i.hasNext()) {
            Z7ClientTask t = (Z7ClientTask)i.next();
            if (taskId == t.getId()) {
                // Breaks right after removing, so the iterator is not advanced past a modified
                // queue.
                localQueue.remove(t);
                rc = ResultCode.OK;
                if ( Z7Logger.isLoggable(Level.FINEST) ) {
                    Z7Logger.log(Level.FINEST, "Z7ClientTaskProcessor", "removeLocalTask - end - found B:" + t + "  Data:" + taskId);
                }
                break;
            }
        }
        
        if (ResultCode.NOT_FOUND.equals(rc) && Z7Logger.isLoggable(Level.FINEST) ) {
            Z7Logger.log(Level.FINEST, "Z7ClientTaskProcessor", "removeLocalTask - end - not found B:" + null + "  Data:" + taskId);
        }
        
        // onTaskDone is called whether or not the task was found.
        onTaskDone(task);
        
        return rc;
    }
    
    /**
     * Finds the task with the given id in the local queue.
     * 
     * @return the task, or null if not found
     */
    public Z7ClientTask findTask(int taskId) {
        Z7ClientTask task = null;
        Iterator i = localQueue.iterator();
        while (i.hasNext()) {
            Z7ClientTask t = (Z7ClientTask)i.next();
            if (taskId == t.getId()) {
                task = t;
                break;
            }
        }
        
        return task;
    }
    
    
    /**
     * Cancel the task
     * 
     * @return the task, or null if not found or it could not be submitted
     */
    public Z7ClientTask cancelTask(int taskId) {
        Z7ClientTask task = null;
        
        if ( Z7Logger.isLoggable(Level.FINEST) ) {
            Z7Logger.log(Level.FINEST, "Z7ClientTaskProcessor", "cancelTask - start B:" + task + "  Data:" + taskId);
        }
        
        Iterator i = localQueue.iterator();
        while (i.hasNext()) {
            Z7ClientTask t = (Z7ClientTask)i.next();
            if (taskId == t.getId()) {
                task = t;
                break;
            }
        }
        
        if (task != null) {
            // Finished tasks are resubmitted as they are; if that submit fails null is returned,
            // otherwise the task is marked CANCELLING and submitted again.
            if (task.isFinished() && ResultCode.isError(dispatcher.submitRequest(task))) {
                // failed to submit the task to the dispatcher
                task = null;
            } else {
                task.setState(TaskState.Z7_TASK_STATE_CANCELLING);
                if ( Z7Logger.isLoggable(Level.FINEST) ) {
                    Z7Logger.log(Level.FINEST, "Z7ClientTaskProcessor", "cancelTask - end - found task B:" + task + "  Data:" + taskId);
                }
                dispatcher.submitRequest(task);
            }
        }
        return task;
    }

    /**
     * Finds the unfinished timeout monitor whose data matches taskId and cancels it; returns null
     * if none.
     */
    public Z7ClientTask cancelMonitorOf(int taskId) {
        Z7ClientTask task = null;
        Iterator i = localQueue.iterator();
        while (i.hasNext()) {
            Z7ClientTask t = (Z7ClientTask)i.next();
            if(t.getType() == BuiltinTaskType.Z7_TASK_TYPE_TIMEOUT_MONITOR) {
                Integer data = (Integer)t.getData();
                if(data != null) {
                    // Unboxes the Integer so ids compare by value.
                    if(data == taskId) {
                        if(!t.isFinished()) {
                            if(Z7Logger.isLoggable(Level.FINE)) {
                                Z7Logger.log(Level.FINE, "Z7ClientTaskProcessor", String.format("Cancelling monitor task of id: %d that was monitoring task: %d",t.getId(), taskId));
                            }
                            task=t;
                            break;
                        }
                    }
                }
            }
        }
        // Cancelling by id looks the monitor up in the queue once more.
        if(task!=null) cancelTask(task.getId());
        return task;
    }
    
    /**
     * Run task.
     * 
     * @return the result code
     */
    public abstract ResultCode runTask(Z7ClientTask task);
    
    public abstract void onTaskDone(Z7ClientTask task);
    
    /**
     * Next task id.
     */
    public abstract int nextTaskId();
    
    /**
     * Checks if the task type has to wait for a connection.
     */
    protected boolean isAsyncTask(TaskType2 taskType) {
        return false;
    }
    
    /**
     * Handle completion.
     */
    protected void handleCompletion(Z7ClientTask task) {
        
        if (task.getState() == TaskState.Z7_TASK_STATE_ERROR) {
            if ( Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO,"Z7ClientTaskProcessor", "error:" + task);
            }
        } else if ((task.getState() != TaskState.Z7_TASK_STATE_OK)&&(Z7Logger.isLoggable(Level.FINE))) {
            if ( Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE,"Z7ClientTaskProcessor", "handleTaskCompletion:" + task);   
            }
        }
        if (task.getProcessor() != null) {
            task.getProcessor().removeTask(task);
        }
    }
        
    protected void onTaskResult(Z7ClientTask task, ResultCode result) {
        // Any error result becomes ERROR; everything else counts as OK.
        task.setState(ResultCode.isError(result) ? TaskState.Z7_TASK_STATE_ERROR : TaskState.Z7_TASK_STATE_OK);
        handleCompletion(task);    
    }
    /**
     * Unfinished tasks go to WAITING and get a monitor task carrying their id with the given
     * timeout; finished, idle ones are only resubmitted.
     */
    protected void startMonitoring(Z7ClientTask task, int timeout) {
        if(task.isFinished()) {
            if(!task.isRunning()) //just run as is
                dispatcher.submitRequest(task);
        }
        else {
            task.setState(TaskState.Z7_TASK_STATE_WAITING);
            if(Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ClientTaskProcessor", String.format("Starting monitoring of task %d with timeout of %d [ms]",task.getId(), timeout));
            }
            addTaskWithTimeout(BuiltinTaskType.Z7_TASK_TYPE_TIMEOUT_MONITOR, task.getId(), timeout);
        }
    }


}

/*
 * A schedulable unit of work that is also an int-keyed property map, holding flags under key
 * 10012, the result listener under key 10010 and any other data callers put in. Each task takes an
 * id from a shared counter and starts in status NONE; cancel, markDone, markWait and resetStatus
 * move it between states. compareTo orders tasks by type priority, then task priority, then id.
 * The string form is built lazily and cached, and setStatus, setTaskId and setReference clear that
 * cache when they change a value it shows.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;

import java.util.logging.Level;

public class Task extends IntArrayMap implements Comparable {
    /**
     * Shared counter for task ids, starting at 500 and read and advanced by nextId.
     */
    public static int   idSequence = 500;
    private TaskStatus  status;
    private String      description;
    private Account2    account;
    private int         taskId;
    private Integer     reference;
    private int         priority;
    private final TaskType type;

    @Override
    public int compareTo(Object other) {
        return compareWith((Task) other);
    }

    /**
     * The class lock makes the read and the increment one step, so the first two calls return 500
     * and 501.
     */
    public synchronized static int nextId() {
        return idSequence++;
    }
    
    /**
     * Tasks count as similar when equal, or when they have the same type and the same account as
     * decided by hasSameAccount.
     */
    public boolean isSimilarTo(Task otherTask) {
        boolean result = this.equals(otherTask);
        
        if (!result) {
            result = otherTask.getType() == getType() && hasSameAccount(otherTask);
        }
        return result;
    }

    private boolean hasSameAccount(Task otherTask) {
        // Two null accounts match, a null and a non-null account do not, and otherwise the account
        // ids are compared.
        boolean sameAccount = (account == null) ? otherTask.account==null : 
        					     (otherTask.account==null) ? false :
        												account.getAccountId() == otherTask.account.getAccountId();
        
        return sameAccount;
    }

    @Override
    public String toString() {
    	String description;
        // The cached description is reused until a change of status, id or reference clears it.
        if (this.description != null) {
        	description = this.description;
        } 
        else {
            StringBuffer buffer = new StringBuffer(128);
            buffer.append("[TASK (type:");
            buffer.append(type.name());
            buffer.append(") T#");
            buffer.append(getTaskId());
            buffer.append(" STATUS:");
            buffer.append(getStatus());
            buffer.append("]");
            if (reference != null) {
                buffer.append(" Ref[");
                buffer.append(reference);
                buffer.append("]");
            }
            description = buffer.toString();
            this.description = description;
        }
        return description;
    }

    /**
     * The priority starts from the type's priority and may be changed later through setPriority;
     * compareWith checks both values.
     */
    public Task(TaskType type, Account2 account) {
        this.type = type;
        this.priority = type.priority;
        this.account = account;
        setStatus(TaskStatus.NONE);
        setTaskId(nextId());
    }

    /**
     * Flags are stored as an Integer under key 10012; hasFlagOne tests bit value 1, hasFlagTwo
     * tests bit value 2, and a task with no flags reads as 0.
     */
    public void setFlags(int flags) {
        setIntProperty(10012, flags);
    }

    public boolean hasFlagOne() {
        return (getInt(10012, 0) & 1) != 0;
    }

    public boolean hasFlagTwo() {
        return (getInt(10012, 0) & 2) != 0;
    }

    public TaskType getType() {
        return type;
    }

    public TaskStatus getStatus() {
        return status;
    }

    private void setStatus(TaskStatus status) {
        // Setting the current status again does nothing, so it neither logs nor clears the cached
        // description.
        if (status != this.status) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "ZTask", "setStatus " + status
                        + " for task " + this);
            }
            this.status = status;
            this.description = null;
        }
    }

    public void resetStatus() {
        setStatus(TaskStatus.NONE);
    }

    public void cancel() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ZTask", "cancelling task " + this);
        }
        setStatus(TaskStatus.CANCELED);
    }

    public void markDone() {
        setStatus(TaskStatus.DONE);
    }

    public void markWait() {
        setStatus(TaskStatus.WAIT);
    }

    public boolean isWaiting() {
        return status == TaskStatus.WAIT;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        if (taskId != this.taskId) {
            this.taskId = taskId;
            description = null;
        }
    }

    public Account2 getAccount() {
        return account;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getIntProperty(int propId) {
        // The stored value must be an Integer, or the cast throws ClassCastException.
        return ((Integer) get2(propId)).intValue();
    }

    public Object getProperty(int propId) {
        return get(propId);
    }

    public void setProperty(int propId, Object value) {
        put(propId, value);
    }

    public void setIntProperty(int propId, int value) {
        put(propId, new Integer(value));
    }

    /**
     * Assign a listener for the task result.
     * 
     * @param listener
     *            The listener to receive task result.
     */
    public void setListener(TaskListener listener) {
        put(10010, listener);
    }

    /**
     * Retrieve a assigned listener.
     * 
     * @return The task result listener.
     */
    public TaskListener getListener() {
        return (TaskListener) get2(10010);
    }

    /**
     * Notify of task completion result
     * 
     * @param resultCode
     *            The result passed to the listener.
     */
    public void notifyListener(ResultCode resultCode) {
        TaskListener listener = getListener();
        if (listener != null) {
            listener.onResult(this, resultCode);
        }
    }

    /**
     * Tasks order first by type priority, lower first, then by task priority, higher first, then
     * by id. For example, a CHECK_EMAIL task (type priority 40) sorts before a SUBMIT_PENDING task
     * (50), and of two tasks sharing one type, the one with task priority 100 sorts before the one
     * with 90.
     */
    public int compareWith(Task other) {
        if (this.type.priority == other.type.priority) {
            if (this.priority == other.priority) {
                // Tasks with equal priorities are ordered by id, so the lower id sorts first.
                return this.taskId == other.taskId ? 0 : (this.taskId < other.taskId ? -1 : 1);
            }
            return this.priority < other.priority ? 1 : -1;
        }
        return this.type.priority < other.type.priority ? -1 : 1;
    }

    public void setReference(int ref) {
        // Once set, the reference takes the place of the task id in getEffectiveId and is shown in
        // the string form; no method here clears it again.
        reference = ref;
        description = null;

    }

    public int getEffectiveId() {
        return reference != null ? reference.intValue() : taskId;
    }

    public int getFlags() {
        return getInt(10012, 0);
    }

    @Override
    public Object clone() {
        // The copy gets a fresh id from nextId, then takes this task's status and all its
        // properties; its priority comes from the type, and its reference is left unset.
        Task task = new Task(type, getAccount());
        task.setStatus(getStatus());
        task.putAll((IntArrayMap) super.clone());
        return task;
    }

    /*
     * Checks if a task is an upgrade task
     * 
     * @return true if it is an upgrade task
     */
    public boolean isUpgradeTask() {
        return ((type == TaskType.CHECK_FOR_UPGRADE)
                || (type == TaskType.DOWNLOAD_NEXT_UPGRADE_PIECE) || (type == TaskType.SCHEDULED_UPGRADE_CHECK));
    }
}

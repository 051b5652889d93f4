package com.pelvitec.Z7.service.scheduler;

/**
 * The task types built into the task processor.
 */
public enum BuiltinTaskType implements TaskType2 {
    /**
     * Its data is the Integer id of the task being watched.
     */
    Z7_TASK_TYPE_TIMEOUT_MONITOR;
}

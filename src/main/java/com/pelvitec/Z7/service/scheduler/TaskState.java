/*
 * Lifecycle states of a task; OK, CANCELLED, ERROR and TIMED_OUT count as finished.
 */
package com.pelvitec.Z7.service.scheduler;

public enum TaskState {
    Z7_TASK_STATE_NEW,
    Z7_TASK_STATE_BUSY,
    Z7_TASK_STATE_WAITING,
    Z7_TASK_STATE_CANCELLING,
    Z7_TASK_STATE_OK,
    Z7_TASK_STATE_CANCELLED,
    Z7_TASK_STATE_TIMED_OUT,
    Z7_TASK_STATE_ERROR;
}

/*
 * Lifecycle states of a Task; a new task starts in NONE.
 */
package com.pelvitec.Z7.service.scheduler;

public enum TaskStatus {
    RUNNING,
    WAIT,
    CANCELED,
    DONE,
    NONE;
}

package com.pelvitec.Z7.service.scheduler;

/**
 * Marker for the task types known to the task processor.
 */
public interface TaskType2 {
    
}

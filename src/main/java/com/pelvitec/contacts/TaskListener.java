package com.pelvitec.contacts;

import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.collection.ResultCode;

/** Implement this to receive callbacks from Task submission. */
public interface TaskListener {
    /** Invoked with the task and its result status */
    void onResult(Task task, ResultCode status);
}

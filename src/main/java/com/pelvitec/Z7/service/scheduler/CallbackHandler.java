/*
 * Invoked by ScheduledCallback.execute with its task; error results are only logged.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.collection.ResultCode;

public interface CallbackHandler {
    ResultCode handle(Z7ClientTask task);
}

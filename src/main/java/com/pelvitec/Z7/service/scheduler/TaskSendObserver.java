/*
 * Passes every send response on to the scheduler's default listener. On success only, it stores a
 * copy of the task list under key 1 and the proceed flag under key 2, submits the task and arms a
 * one-minute timeout for it.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.ArrayList;
import java.util.List;

class TaskSendObserver implements ResponseListener {

    final TaskScheduler scheduler;
    final Task task;
    final List tasks;
    final boolean proceed;

    TaskSendObserver(TaskScheduler scheduler, Task task, List tasks,
            boolean proceed) {
        this.scheduler = scheduler;
        this.task = task;
        this.tasks = tasks;
        this.proceed = proceed;
    }

    @Override
    public void onTimeout(TransportAddress peerAddr, Object message) {
        scheduler.defaultListener.onTimeout(peerAddr, message);
    }

    @Override
    public void onSuccess(TransportAddress peerAddr, Object message) {
        scheduler.defaultListener.onSuccess(peerAddr, message);

        // The list is copied, so later changes to the caller's list do not reach the task.
        task.put(1, new ArrayList(tasks));
        task.put(2, Boolean.valueOf(proceed));
        scheduler.submit(task);

        // time the task out after one minute
        scheduler.scheduleTimeout(task, 60000L);
    }

    @Override
    public void onNack(TransportAddress peerAddr, Object message, byte code) {
        scheduler.defaultListener.onNack(peerAddr, message, code);
    }
}

/*
 * Wraps a task so that running it on any thread only hands the task back to the scheduler through
 * submit.
 */
package com.pelvitec.Z7.service.scheduler;

class RunTaskRunnable implements Runnable {
    
    final TaskScheduler scheduler;
    final Task task;
    
    RunTaskRunnable(TaskScheduler scheduler, Task task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    @Override
    public void run() {
        scheduler.submit(task);
    }
}

package com.pelvitec.Z7.service.scheduler;

/**
 * Runs the next due callback of the scheduler.
 */
class CallbackRunner implements Runnable {
    
    /** The scheduler. */
    final ClientScheduler scheduler;
    
    CallbackRunner(final ClientScheduler scheduler) {
        this.scheduler = scheduler;
    }
    
    /**
     * Posted on the scheduler's Handler, so runNext runs on that Looper's thread.
     */
    @Override
    public void run() {
        scheduler.runNext();
    }
}

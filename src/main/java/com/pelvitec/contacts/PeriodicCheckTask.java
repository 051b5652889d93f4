/*
 * On each run, posts message 24 to the connection manager's handler only when the transport is
 * connected and the validator requires validation, then always refreshes the revalidation trigger.
 */
package com.pelvitec.contacts;

class PeriodicCheckTask implements Runnable {
    final ConnectionManager manager;
    PeriodicCheckTask(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    @Override
    public void run() {
        if (this.manager.transportStatus.isConnected() && this.manager.msisdnValidator.isValidationRequired()) {
            this.manager.handler.sendEmptyMessage(24);
        }
        this.manager.refreshRevalidationTrigger();
    }
}

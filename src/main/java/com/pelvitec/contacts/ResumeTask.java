/*
 * Runnable that asks the connection manager to check for inactivity when it runs.
 */
package com.pelvitec.contacts;

class ResumeTask implements Runnable {
    final ConnectionManager manager;
    ResumeTask(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    @Override
    public void run() {
        this.manager.checkInactivity();
    }
}

/*
 * Runnable that posts empty message 1 to the connection manager's handler, for code that takes a
 * Runnable.
 */
package com.pelvitec.contacts;

class SendMessage1Task implements Runnable {
    final ConnectionManager manager;
    SendMessage1Task(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    @Override
    public void run() {
        this.manager.handler.sendEmptyMessage(1);
    }
}

/*
 * Runnable that posts empty message 27 to the connection manager's handler, for code that takes a
 * Runnable.
 */
package com.pelvitec.contacts;

class SendMessage27Task implements Runnable {
    final ConnectionManager manager;
    SendMessage27Task(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    @Override
    public void run() {
        this.manager.handler.sendEmptyMessage(27);
    }
}

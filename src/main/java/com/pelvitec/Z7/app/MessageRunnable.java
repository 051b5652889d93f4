/*
 * Base runnable holding an int code for subclasses to use in run.
 */
package com.pelvitec.Z7.app;

abstract class MessageRunnable implements Runnable {
    protected int code;

    public MessageRunnable(int code) {
        this.code = code;
    }
}

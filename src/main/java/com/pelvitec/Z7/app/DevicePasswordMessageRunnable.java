/*
 * Runnable posted by ActivityHandler that asks that handler's activity to request the EAS policy
 * with the message's arg1 code.
 */
package com.pelvitec.Z7.app;

class DevicePasswordMessageRunnable extends MessageRunnable {
    DevicePasswordMessageRunnable(ActivityHandler outer, int code) {
        super(code);
        this.outer = outer;
    }

    public void run() {
        outer.activity.requestEasPolicy(code);
    }

    final ActivityHandler outer;
}

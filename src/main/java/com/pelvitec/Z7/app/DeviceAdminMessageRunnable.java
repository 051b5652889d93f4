/*
 * Runnable posted by ActivityHandler that asks that handler's activity to request device admin
 * with the message's arg1 code.
 */
package com.pelvitec.Z7.app;

class DeviceAdminMessageRunnable extends MessageRunnable {
    DeviceAdminMessageRunnable(ActivityHandler outer, int code) {
        super(code);
        this.outer = outer;
    }

    public void run() {
        outer.activity.requestDeviceAdmin(code);
    }

    final ActivityHandler outer;
}

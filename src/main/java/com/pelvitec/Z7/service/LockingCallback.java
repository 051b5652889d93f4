package com.pelvitec.Z7.service;

import android.os.Handler;
import android.os.Message;

/*
 *The locking callback that executes desired callback under the busy lock
 */
public class LockingCallback implements Handler.Callback {

    private final ServiceStatus lock;
    private final Handler.Callback callback;


    public LockingCallback(ServiceStatus lock, Handler.Callback callback) {
        this.lock = lock;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean locked = false;

        try {
            locked = lock.acquireWakeLock();
            return callback.handleMessage(msg);
        } finally {
            if (locked)
                lock.releaseWakeLock();
        }
    }
}

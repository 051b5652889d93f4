/*
 * Handler that drops duplicate posts. postUnique posts a runnable only when its key has no pending
 * run, and the wrapping KeyedRunnable releases the key after running.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

public class KeyedHandler extends Handler {

    Vector pendingKeys = new Vector();

    public KeyedHandler(Looper l) {
        super(l);
    }

    /**
     * Returns true even when a duplicate post is skipped. If post fails, the key is released, so a
     * later call can retry.
     */
    public synchronized boolean postUnique(Runnable r, String key) {
        if (!pendingKeys.contains(key)) {
            pendingKeys.add(key);

            if (super.post(new KeyedRunnable(this, r, key))) {
                return true;
            }
            else {
                pendingKeys.remove(key);
                return false;
            }
        }
        else {
            return true;
        }
    }

}

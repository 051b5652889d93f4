package com.pelvitec.Z7.app;

/**
 * Runs the wrapped runnable and then releases its key in the owning handler.
 */
class KeyedRunnable implements Runnable {

    /**
     * Removing the key in finally frees it even if the runnable throws.
     */
    final KeyedHandler handler;
    final Runnable runnable;
    final String key;

    KeyedRunnable(KeyedHandler handler, Runnable r, String key) {
        this.handler = handler;
        this.runnable = r;
        this.key = key;
    }

    public void run() {
        try {
            runnable.run();
        }
        finally {
            handler.pendingKeys.remove(key);
        }
    }
}

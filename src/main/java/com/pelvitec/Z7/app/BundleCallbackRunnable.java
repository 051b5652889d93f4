/*
 * Runnable posted by AppCallback.onStatus that, when run on the handler's thread, passes the
 * stored bundle to the owner's onBundleCallback.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;

class BundleCallbackRunnable implements Runnable {

    final AppCallback owner;
    final Bundle bundle;

    BundleCallbackRunnable(AppCallback owner, Bundle bundle) {
        this.owner = owner;
        this.bundle = bundle;
    }

    public void run() {
        owner.onBundleCallback(bundle);
    }
}

/*
 * Base service callback that moves incoming service calls onto a given handler's thread. onStatus
 * and onCallback2 wrap their argument in a runnable and post it. That runnable then calls the
 * overridable onBundleCallback or onServiceCallback, which here only log. Subclasses override
 * those two hooks, while the posting methods are final, so delivery always goes through the
 * handler.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class AppCallback extends Z7ServiceCallbackStub {
    /**
     * Handler on whose thread the callbacks are delivered.
     */
    Handler handler;

    public AppCallback(Handler handler) {
        this.handler = handler;
    }

    public void onRegistered() {
        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "Z7App", "onCallbackRegistered(): " + this.getClass());
    }

    public void onBundleCallback(Bundle bundle) {
        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "Z7App", "onCallback()" + bundle + " :" + this.getClass());
    }

    @Override
	public final void onStatus(Bundle bundle) {
        // The post result is not checked, so if the handler's looper has quit, the bundle is
        // dropped without notice.
        Runnable r = new BundleCallbackRunnable(this, bundle);
        handler.post(r);
    }

    @Override
	public final void onCallback2(Z7ServiceCallback callback) {
        Runnable r = new ServiceCallbackRunnable(this, callback);
        handler.post(r);
    }

    public void onServiceCallback(Z7ServiceCallback callback) {
        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "Z7App", "onCallback()" + callback);
    }
}

/*
 * Hands out per-account service wrappers and creates each one at most once. It caches them in a
 * two-level map, from account id to wrapper class to instance. Toggle wrappers share one
 * ServiceHolder, and instant-messaging wrappers share the other. All wrappers post through one
 * Handler built on the given looper. getService and getImService take the cache lock around every
 * read and write.
 */
package com.pelvitec.Z7.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.a.im.InstantMessagingServiceImpl;
import com.pelvitec.Z7.a.toggle.ToggleCallback;
import com.pelvitec.Z7.a.toggle.ToggleSenderImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ServiceProvider {
    private final Context appContext;
    private final ServiceHolder serviceHolder;
    private final ServiceHolder imServiceHolder;
    private Handler handler;
    private Map cache;

    public ServiceProvider(Context appContext, Looper looper,
            ServiceHolder serviceHolder, ServiceHolder imServiceHolder) {
        // Wrappers receive the application context rather than whatever context the caller passed.
        this.appContext = appContext.getApplicationContext();
        handler = new Handler(looper);
        this.serviceHolder = serviceHolder;
        this.imServiceHolder = imServiceHolder;
        cache = new HashMap();
    }

    /**
     * Example: the first getService(3) finds no map for account 3, so getCached creates an empty
     * one and returns null. A ToggleSenderImpl is then built and stored under
     * ToggleCallback.class, and later calls for account 3 return that same object.
     */
    public ToggleCallback getService(int accountId) {
        synchronized (cache) {
            ToggleCallback toggle = (ToggleCallback) getCached(ToggleCallback.class, accountId);
            if (toggle == null) {
                toggle = new ToggleSenderImpl(accountId, appContext, handler, serviceHolder);
                putCached(ToggleCallback.class, accountId, toggle);
            }
            return toggle;
        }
    }

    public InstantMessagingService getImService(int accountId) {
        synchronized (cache) {
            InstantMessagingService toggle =
                (InstantMessagingService) getCached(InstantMessagingService.class, accountId);
            if (toggle == null) {
                toggle = new InstantMessagingServiceImpl(
                        accountId, appContext, handler, imServiceHolder);
                putCached(InstantMessagingService.class, accountId, toggle);
            }
            return toggle;
        }
    }

    private Object getCached(Class clazz, int accountId) {
        // The int account id is boxed to an Integer key, so equal ids share one inner map.
        Map m = (Map) cache.get(accountId);

        // A miss on the account creates its inner map here, so putCached normally finds it.
        // putCached still checks for null in case it is called without a prior getCached.
        if (m == null) {
            m = new HashMap();
            cache.put(accountId, m);
            return null;
        } else {
            return m.get(clazz);
        }
    }

    private void putCached(Class clazz, int accountId, Object service) {
        Map m = (Map) cache.get(accountId);

        if (m == null) {
            m = new HashMap();
            cache.put(accountId, m);
        }

        // The class key keeps a toggle wrapper and an IM wrapper for the same account apart.
        m.put(clazz, service);
    }

    // Always returns null.
    public Properties getProperties() {
        return null;
    }
}

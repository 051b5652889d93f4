package com.pelvitec.Z7.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Forwards service callbacks to Handlers registered per event id; one shared instance per process.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ServiceClient {

    protected Z7App service;
    Handler mainHandler;
    HashMap callbacks;
    protected ServiceCallbackDispatcher callbackDispatcher;
    static ServiceClient instance;

    // Registration with the app happens in the constructor, so each new instance adds another
    // dispatcher.
    public ServiceClient(Activity activity) {
        mainHandler = new Handler();
        callbacks = new HashMap();
        service = Z7App.getInstance();
        callbackDispatcher = new ServiceCallbackDispatcher(this, mainHandler);
        service.registerCallback(callbackDispatcher);
    }

    // Not synchronized; meant to be called from the main thread only. Later activity arguments are
    // ignored.
    static public final ServiceClient getInstance(Activity activity) {
        if (instance == null) {
            instance = new ServiceClient(activity);
        }
        return instance;
    }

    /**
     * 
     * @param what
     * @param handler
     *            A call 'registerCallback(42, handler)' makes the handler
     *            receive the callbacks that the service sends back with
     *            event id 'what'.
     * 
     *            The handler will be notified by being sent a message with 'what' as the
     *            msg.what.
     */
    public void registerCallback(int what, Handler handler) {
        if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "register callback " + handler + " for what:" + what);

        // Register as a listener for what.
        // Allow for callback to be multiple listeners
        if (handler != null) {
            ArrayList handlers = (ArrayList) callbacks.get(what);

            if (handlers == null) {
                handlers = new ArrayList();
            }
            boolean found = false;
            for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
                Handler h = (Handler) iterator.next();
                if (h == handler) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                handlers.add(handler);
                callbacks.put(what, handlers);
            }
        }
    }

    /**
     * @param what
     * @param handler
     *            unregisters the handler for the callback for what
     */
    public void unregisterCallback(int what, Handler handler) {
        if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "unRegister callback " + what);
        // Only the first identical entry is removed; an id left with no handlers loses its map
        // entry.
        ArrayList handlers = (ArrayList) callbacks.get(what);
        if (handlers != null) {
            for (int index = 0; index < handlers.size(); index++) {
                Handler h = (Handler) handlers.get(index);
                if (h == handler) {
                    handlers.remove(index);
                    break;
                }
            }
            if (handlers.size() == 0) {
                callbacks.remove(what);
            }
        }
    }

    void dispatchToHandler(Bundle bundle, Handler target) {
        // The handler's what, arg1 and arg2 come from event-id, result and arg2 when present, and
        // otherwise keep the obtained defaults; obj is the event's "obj", if any.
        Message m = Message.obtain(target);
        if (m != null) {
            m.setData(bundle);
            m.obj = bundle.get("obj");
            if (bundle.containsKey("event-id")) {
                m.what = bundle.getInt("event-id");
            }
            if (bundle.containsKey("result")) {
                m.arg1 = bundle.getInt("result");
            }
            if (bundle.containsKey("arg2")) {
                m.arg2 = bundle.getInt("arg2");
            }
            m.sendToTarget();
            if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "Z7ServiceClient", "Message " + m + " found and sent to target with data " + bundle);
        }
    }

    // Empty lists are left in the map, unlike unregisterCallback.
    public void unregisterAll(Handler handler) {
        for (Iterator iterator = callbacks.keySet().iterator(); iterator.hasNext();) {
            int what = (Integer) iterator.next();
            ArrayList callbacks2 = (ArrayList) callbacks.get(what);
            callbacks2.remove(handler);
        }
    }

    public void onSettingsChanged(int accountId, Map settings) {
        if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "settingsChanged received account :" + accountId + " [" + settings.size() + "]");

        // Each entry holds the old and the new value; only the new values
        // are sent to the service

        HashMap prefsToChange = new HashMap();
        if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "Changed preferences:" + settings);
        for (Iterator iterator = settings.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object[] both = (Object[]) settings.get(key);
            if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "Account:" + accountId + " " + key + " " + both[0] + "=>" + both[1]);
            // Example: key "sync" with value {false, true} sends sync=true.
            prefsToChange.put(key, both[1]);
        }
        try {
            // When the service is not connected the changes are dropped without retry.
            if (service.isServiceConnected()) {
                service.getServiceInterface().setValues(accountId, prefsToChange);
            }
        }
        catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.logThrown(Level.SEVERE, "Z7ServiceClient", "settingsChanged", e);
        }

    }

}

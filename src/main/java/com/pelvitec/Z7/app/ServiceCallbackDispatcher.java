/*
 * App callback that fans service events out to the handlers a ServiceClient has registered by
 * event id. Each bundle's event-id selects a handler list in the client's shared callbacks map.
 * dispatchToHandler turns the bundle into a message for each chosen handler. Event 93 reaches only
 * the first handler, and events 68 and 82 keep their handlers. For any other event, the handler
 * list is removed as it is looked up, so those handlers hear it once.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

final class ServiceCallbackDispatcher extends AppCallback {

    final ServiceClient client;

    public ServiceCallbackDispatcher(ServiceClient client, Handler handler) {
        super(handler);
        this.client = client;
    }

    @Override
	public void onBundleCallback(Bundle bundle) {
        if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "callBack() " + bundle + " Size#:" + client.callbacks.size());

        // This loop only logs the registered event ids; it changes nothing.
        for (Iterator iterator = client.callbacks.keySet().iterator(); iterator.hasNext();) {
            int cb = (Integer) iterator.next();
            if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7ServiceClient", "callback " + cb);
        }

        // A bundle without event-id yields 0 from getInt, which is then handled like any other id.
        int what = bundle.getInt("event-id");
        ArrayList handlers;

        // Handlers for these events stay registered after being notified
        boolean treatInfoAsBroadcast = false;
        switch (what) {
            case 93:
                // Report dialog: only the first registered handler is notified
                handlers = (ArrayList) client.callbacks.get(what);
                if (handlers != null) {
                    // With two or more handlers, a warning is logged and only the first is
                    // notified. An empty list returns without notifying anyone.
                    if (handlers.size() > 1) {
                        if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, "Z7ServiceClient", "More than one REPORT_DIALOG handler - only first notified");
                    }
                    else if (handlers.size() == 0) {
                        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "Z7ServiceClient", "No REPORT_DIALOG listeners");
                        return;
                    }
                    if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "Z7ServiceClient", "REPORT_DIALOG: " + bundle.getString("message"));
                    Handler replyTo = (Handler) handlers.get(0);
                    client.dispatchToHandler(bundle, replyTo);
                }
                return;

            case 68:
            case 82:
                // Events 68 and 82 keep their handlers registered for further broadcasts.
                treatInfoAsBroadcast = true;
                break;
        }

        // Handlers for all other events are removed once they have been looked up
        handlers = treatInfoAsBroadcast ? (ArrayList) client.callbacks.get(what) : (ArrayList) client.callbacks.remove(what);
        if (handlers == null) {
            // if we know the message's initiator, try the map entry again
            if (bundle.containsKey("ref_id")) {
                handlers = (ArrayList) client.callbacks.remove(bundle.getInt("ref_id"));
            }
        }
        boolean notified = false;
        if (handlers != null && handlers.size() != 0) {
            for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
                Handler replyTo = (Handler) iterator.next();
                client.dispatchToHandler(bundle, replyTo);
                notified = true;
            }
        }
        // Missing handlers produce a warning only for ids below 100.
        if (!notified && what < 100) {
            if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, "Z7ServiceClient", "message callback not found for " + what + " [" + bundle + "]");
        }
    }

}

/*
 * Keeps one ping request running on a session for the set of subscribed folders, and rebuilds the
 * request whenever the folders or the interval change. A ping runs only while start has been
 * called, push is not disabled and at least one folder is subscribed. maybeStartPing checks these
 * conditions, and sendPing builds and submits each request. PingCallback receives each request's
 * outcome, adjusts the package-private interval fields, and then either calls sendPing again or
 * stops and notifies the PingListener. Public methods are synchronized on the controller, and the
 * callback reads and writes the same fields.
 */
package com.pelvitec.ping;

import com.pelvitec.e.task.PingTask;
import com.pelvitec.e.task.TaskListener;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.model.Folder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PingController {
    EasSession client;

    PingListener listener;

    private PingTask currentRequest;

    private boolean pingStarted;

    private boolean pushDisabled;

    /**
     * True from the start of a ping chain until cancelRequest. While it is false, sendPing does
     * nothing, so callbacks that arrive after a stop do not resend.
     */
    private boolean heartbeatActive;

    boolean intervalReduced;

    /**
     * Highest interval that was followed by a successful result. A reset shrinks the interval only
     * while it is above this value.
     */
    int peakInterval;

    int minInterval = 120;

    int maxInterval = 1020;

    int currentInterval = 480;

    /**
     * Interval sent in the previous request. The value -1 equals no interval that is sent, so the
     * next request is flagged as carrying a new interval.
     */
    int lastInterval = -1;

    /**
     * When true, the next request includes the folder list; sendPing clears it once that request
     * is built.
     */
    boolean foldersChanged;

    /**
     * Subscribed folders keyed by server id; resolveFolders maps the ids returned by the server
     * back through this map.
     */
    private Map subscribedFolders = new HashMap();

    private TaskListener callback = new PingCallback(this);

    /**
     * Cap on folders per request, lowered by a ping result and unlimited until then.
     */
    int maxFolders = Integer.MAX_VALUE;

    public PingController(EasSession client) {
        this.client = client;
    }

    public void setListener(PingListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (pingStarted) {
            client.getLogger().debug("PING_CONTROLLER", "STARTING PING... Ping already started. Ignored...");
        } else {
            client.getLogger().debug("PING_CONTROLLER", "STARTING PING...");
            pingStarted = true;
            maybeStartPing();
        }
    }

    public synchronized void stop() {
        if (!pingStarted) {
            client.getLogger().debug("PING_CONTROLLER", "STOPPING PING... Ping already stopped. Ignored...");
        } else {
            client.getLogger().debug("PING_CONTROLLER", "STOPPING PING...");
            pingStarted = false;
            cancelRequest();
        }
    }

    /**
     * With a listener set, re-enabling asks the listener for a push instead of restarting the
     * ping; without a listener, the ping is restarted here.
     */
    public synchronized void enablePush() {
        if (!pushDisabled) {
            client.getLogger().debug("PING_CONTROLLER", "ENABLE PUSH... already enabled. Ignored...");
        } else {
            pushDisabled = false;
            if (!pingStarted) {
                client.getLogger().debug("PING_CONTROLLER", "ENABLE PUSH... ping not started. Ignored...");
            } else {
                client.getLogger().debug("PING_CONTROLLER", "ENABLE PUSH...");
                if (listener != null) {
                    listener.onPushRequested();
                } else {
                    maybeStartPing();
                }
            }
        }
    }

    public synchronized void disablePush() {
        if (pushDisabled) {
            client.getLogger().debug("PING_CONTROLLER", "DISABLE PUSH... already disabled. Ignored...");
        } else {
            client.getLogger().debug("PING_CONTROLLER", "DISABLE PUSH...");
            pushDisabled = true;
            cancelRequest();
        }
    }

    /**
     * Adds or replaces folders by server id and skips nulls. A running ping is not cancelled, so
     * the new folders go out with the next request through foldersChanged.
     */
    public synchronized void subscribe(Folder[] folders) {
        client.getLogger().debug("PING_CONTROLLER", "subscribing folders: ");
        for (int i = 0; i < folders.length; i++) {
            Folder folder = folders[i];
            if (folder != null) {
                client.getLogger().debug("PING_CONTROLLER", "subscribing folder: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");
                subscribedFolders.put(folder.getServerId(), folder);
            }
        }
        foldersChanged = true;
        maybeStartPing();
    }

    /**
     * The list must hold only Folder objects, or toArray throws ArrayStoreException.
     */
    public void unsubscribeFolders(List list) {
        unsubscribe((Folder[]) list.toArray(new Folder[list.size()]));
    }

    /**
     * Cancels first, so the running request that still names the removed folders is dropped;
     * maybeStartPing then sends a fresh full ping if any folders remain.
     */
    public synchronized void unsubscribe(Folder[] folders) {
        client.getLogger().debug("PING_CONTROLLER", "unsubscribing folders: ");
        cancelRequest();
        for (int i = 0; i < folders.length; i++) {
            Folder folder = folders[i];
            if (folder != null) {
                client.getLogger().debug("PING_CONTROLLER", "unsubscribing folder: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");
                subscribedFolders.remove(folder.getServerId());
            }
        }
        foldersChanged = true;
        maybeStartPing();
    }

    /**
     * Does not restart: with no folders left, maybeStartPing would not start a ping anyway until
     * subscribe is called.
     */
    public synchronized void unsubscribeAll() {
        client.getLogger().debug("PING_CONTROLLER", "unsubscribing ALL folders: ");
        cancelRequest();
        subscribedFolders.clear();
    }

    private void maybeStartPing() {
        // A fresh chain resets lastInterval and foldersChanged, so its first request carries both
        // the folder list and the interval.
        if (!heartbeatActive && !pushDisabled && pingStarted && subscribedFolders.size() > 0) {
            heartbeatActive = true;
            lastInterval = -1;
            foldersChanged = true;
            sendPing();
        }
    }

    private void cancelRequest() {
        // Only an active chain has a request to cancel. Clearing the flag makes later sendPing
        // calls from the callback do nothing.
        if (heartbeatActive) {
            heartbeatActive = false;
            if (currentRequest != null) {
                currentRequest.cancel();
                currentRequest = null;
            }
        }
    }

    public synchronized void restart() {
        if (heartbeatActive) {
            client.getLogger().debug("PING_CONTROLLER", "restarting ping");
            cancelRequest();
            maybeStartPing();
        }
    }

    private synchronized Folder[] getFolders() {
        return (Folder[]) subscribedFolders.values().toArray(new Folder[0]);
    }

    private synchronized PingTask buildRequest() {
        client.getLogger().debug("PING_CONTROLLER", "PING HEARTBEAT");
        boolean folders = foldersChanged;
        // Legacy protocol sends folders and interval every time. Otherwise each is sent only when
        // it has changed; for example, 660 after a previous 480 sets the interval flag.
        boolean interval = currentInterval != lastInterval;
        if (client.getSettings().isLegacyProtocol()) {
            folders = true;
            interval = true;
        }
        PingTask ret;
        if (folders) {
            Folder[] toSync = getFolders();
            // Keeps the first maxFolders entries in the map's iteration order, which HashMap does
            // not define. For example, 5 subscribed folders with maxFolders 2 sends two of them.
            if (toSync.length > maxFolders) {
                Folder[] trimmed = new Folder[maxFolders];
                System.arraycopy(toSync, 0, trimmed, 0, maxFolders);
                toSync = trimmed;
            }
            ret = new PingTask(toSync, currentInterval, interval);
        } else {
            ret = new PingTask(currentInterval, interval);
        }
        // Recorded here so the next build can tell whether the interval changed.
        lastInterval = currentInterval;
        ret.setListener(callback);
        return ret;
    }

    final void sendPing() {
        if (heartbeatActive) {
            currentRequest = buildRequest();
            // Cleared after the build, so later requests leave out the folder list until something
            // sets the flag again.
            foldersChanged = false;
            client.submit(currentRequest);
        }
    }

    /**
     * Returns an array with the same length and order as ids.
     */
    synchronized Folder[] resolveFolders(ArrayList ids) {
        Folder[] folders = new Folder[ids.size()];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = (Folder) subscribedFolders.get(ids.get(i));
        }
        return folders;
    }
}

/*
 * Reacts to the outcome of each ping task the controller submits, and tunes the controller's
 * heartbeat interval from it. Each successful result can raise currentInterval by 180, up to
 * maxInterval. A connection reset can lower it by 180, but not below minInterval. All of this
 * works by reading and writing the controller's package-private fields directly. Depending on the
 * result status or the error, the callback either sends the next ping through controller.sendPing,
 * or stops the controller and hands control to its PingListener.
 */
package com.pelvitec.ping;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.e.task.TaskListener;

import java.net.SocketTimeoutException;

class PingCallback implements TaskListener {
    /**
     * Controller whose fields this callback reads and updates, set once at construction.
     */
    final PingController controller;

    PingCallback(PingController controller) {
        this.controller = controller;
    }

    @Override
    public void onComplete() {
    }

    /**
     * Resends the ping on a timeout, a connection reset or a broken pipe;
     * any other failure stops ping and is reported to the listener.
     */
    @Override
    public void onError(EasException ex) {
        controller.client.getLogger().error("PING_CONTROLLER", "task failed with exception: "
                + ex);
        boolean failed = true;

        // Only the wrapped cause decides whether to retry. An exception with no cause, or with a
        // cause whose message is null or matches neither text, falls through to stop and report.
        Throwable cause = ex.getCause();
        if (cause != null) {
            if (cause instanceof SocketTimeoutException) {
                failed = false;
                controller.sendPing();
            } else {
                String message = cause.getMessage();
                if (message != null) {
                    if (message.contains("reset by peer")) {
                        // Shrinks only while the interval is above both minInterval and the
                        // highest interval that has already succeeded. For example, current 660,
                        // min 120 and peak 480 gives 480 and sets intervalReduced, which from then
                        // on keeps onResult from growing the interval.
                        if (controller.currentInterval > controller.minInterval
                                && controller.currentInterval > controller.peakInterval) {
                            controller.currentInterval -= 180;
                            controller.intervalReduced = true;

                            // Clamp: current 200 with min 120 would drop to 20, so it is raised to
                            // 120.
                            if (controller.currentInterval < controller.minInterval) {
                                controller.currentInterval = controller.minInterval;
                            }
                        }

                        failed = false;
                        controller.sendPing();
                    } else if (message.contains("roken pipe")) {
                        failed = false;
                        controller.sendPing();
                    }
                }
            }
        }

        // Stop runs before the listener is told, so any sendPing reached afterwards does nothing
        // until start is called again.
        if (failed) {
            controller.stop();
            if (controller.listener != null) {
                controller.listener.onFailure(ex);
            }
        }
    }

    @Override
    public void onResult(Object result) {
        // Grows only while below maxInterval and while no reset has shrunk it. peakInterval first
        // records the interval that just succeeded, then 180 is added: 480 becomes 660, and 960
        // would become 1140 and be capped at 1020.
        if (!(controller.currentInterval >= controller.maxInterval || controller.intervalReduced)) {
            if (controller.currentInterval > controller.peakInterval)
                controller.peakInterval = controller.currentInterval;

            controller.currentInterval += 180;
            if (controller.currentInterval > controller.maxInterval)
                controller.currentInterval = controller.maxInterval;
        }

        controller.client.getLogger().debug("PING_CONTROLLER", "PING RESPONSE RECEIVED");

        PingResult pr = (PingResult) result;

        String statusText = pr == null ? "NULL" : Integer.toString(pr.getStatus());

        controller.client.getLogger().debug("PING_CONTROLLER", "PING RESULT STATUS: " + statusText);

        // Status 2 with at least one folder id stops the ping, then either asks for a full push
        // (legacy protocol) or passes the subscribed Folder objects for the returned ids. Status 2
        // with an empty list falls to the final branch and pings again.
        if ((pr.getStatus() == 2)
                && (pr.getFolders().size() > 0)) {
            controller.stop();
            if (controller.listener != null) {
                if (controller.client.getSettings().isLegacyProtocol()) {
                    controller.listener.onPushRequested();
                } else {
                    Folder[] folders = controller.resolveFolders(pr.getFolders());
                    controller.listener.onFoldersResolved(folders);
                }
            }
        } else if (pr.getStatus() == 7
                || pr.getStatus() == 4) {
            controller.stop();
            if (controller.listener != null) {
                controller.listener.onPushRequested();
            }
        } else if (pr.getStatus() == 3) {

            /*
             * 3 -> resend a full ping. Clearing lastInterval causes a full
             * ping to be built and sent.
             */

            controller.lastInterval = -1;
            controller.foldersChanged = true;

            controller.sendPing();

        } else if (pr.getStatus() == 5) {
            // The server asks for a certain interval. If it is higher than
            // the current interval, it becomes our minInterval -- otherwise
            // it becomes the ceiling
            int serverInterval = pr.getInterval();

            // For example, with current 480, a server value of 900 becomes the new minInterval,
            // while 300 becomes the new maxInterval; either way current is set to the server
            // value.
            if (controller.currentInterval < serverInterval) {
                controller.minInterval = serverInterval;
            } else {
                controller.maxInterval = serverInterval;
            }

            controller.currentInterval = serverInterval;

            // redo ping with the new interval
            controller.sendPing();
        } else if (pr.getStatus() == 6) {
            // Stores the folder limit and forces the next ping to carry the folder list, which
            // buildRequest trims to this many entries.
            controller.maxFolders = pr.getMaxFolders();
            controller.foldersChanged = true;

            controller.sendPing();
        } else {
            // Any other status just sends the next ping with the current settings.
            controller.sendPing();
        }
    }
}

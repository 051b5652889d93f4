/*
 * Abandons a pending log request on a SendLogs activity. It marks the request cancelled, closes
 * progress dialog 23, and shows dialog 3 unless the activity is finishing.
 */
package com.pelvitec.Z7.app;

import java.util.logging.Level;

import com.pelvitec.Z7.logging.Z7Logger;

class DismissProgressRunnable implements Runnable {
    final SendLogs activity;

    DismissProgressRunnable(SendLogs sendLogs) {
        activity = sendLogs;
    }

    @Override
    public void run() {
        try {
            // Setting cancelled first makes SendLogsHandler drop any result or error that arrives
            // later.
            activity.cancelled = true;
            activity.dismissDialog(23);
            if (!activity.isFinishing())
                activity.showDialog(3);
        } catch (IllegalArgumentException illegalargumentexception) {
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, "SendLogs", "DIALOG_PROGRESS has been dismissed before.");
        }
    }
}

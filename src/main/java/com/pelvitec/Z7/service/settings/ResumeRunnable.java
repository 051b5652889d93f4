/*
 * Sends the router's settings request on its own thread after waiting the given number of
 * milliseconds; a delay of zero or less sends at once.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ResumeRunnable implements Runnable {

    final MessageRouter mediator;
    final int delayMillis;
    
    ResumeRunnable(MessageRouter mediator, int delayMillis) {
        this.mediator = mediator;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        // wait needs this object's monitor, hence the lock; an interrupt ends the wait early, and
        // the request is still sent.
        synchronized (this) {
            try {
                if (delayMillis > 0) {
                    wait(delayMillis);
                }
            } catch (InterruptedException e) {
            }
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "SDSettingsMediator",
                        "Resuming settings sending NOW");
            }
            mediator.sendSettingsRequest();
        }
    }
}

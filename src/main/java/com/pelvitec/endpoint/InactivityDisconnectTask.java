/*
 * Runnable that EndpointState registers as its inactivity callback. When InactivityHandler posts
 * it after the delay, run calls reapplyState, which repeats attach or detach for whatever state
 * the endpoint is in at that moment, so an endpoint still offline is detached.
 */
package com.pelvitec.endpoint;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Reapplies the endpoint state once inactivity is detected.
 */
class InactivityDisconnectTask
        implements Runnable {
    
    final EndpointState endpointState;

    // --------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------

    InactivityDisconnectTask(EndpointState endpointState) {
        this.endpointState = endpointState;
    }

    // --------------------------------------------------------------
    //  Runnable implementation
    // --------------------------------------------------------------

    @Override
    public void run() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "EndpointState", "Inactivity detected: scheduled disconnect for " + this);
        }
        endpointState.reapplyState(false);
    }}

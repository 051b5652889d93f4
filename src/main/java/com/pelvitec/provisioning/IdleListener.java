package com.pelvitec.provisioning;

/**
 * Listener notified when a transport multiplexer receives a ping.
 */
public interface IdleListener
{
    /**
     * Called when a ping has been received.
     */
    void onIdle();
}

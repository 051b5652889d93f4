package com.pelvitec.Z7.a.im;

/**
 * Simple object for message and statusCode.
 * 
 */
public interface PresenceInfo {
    /**
     * Online flag, status text and status code are passed unchanged to the remote sendMessage
     * call.
     */
    public boolean isOnline();

    public String getStatusText();

    public int getStatusCode();
}

package com.pelvitec.Z7.a.im;

/**
 * A presence to publish: status code, status text and the online flag handed to the service.
 */
public class ImServiceRequest implements PresenceInfo {
    private final int statusCode;
    private final String statusText;
    private final boolean online;

    public ImServiceRequest(int statusCode, String statusText, boolean online) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

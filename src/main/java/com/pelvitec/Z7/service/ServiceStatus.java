package com.pelvitec.Z7.service;

/**
 * Holds the service's shared wake lock while work is under way; each acquire is paired with a
 * release.
 */
public interface ServiceStatus {

    public boolean acquireWakeLock();

    public boolean releaseWakeLock();
}

package com.pelvitec.Z7.service;

/**
 * Reports whether the service is ready and whether it is busy.
 */
public interface ServiceStatus {

    public boolean isReady();

    public boolean isBusy();
}

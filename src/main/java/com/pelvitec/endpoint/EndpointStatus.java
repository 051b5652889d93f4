package com.pelvitec.endpoint;

/**
 * An enumeration defining statuses available for an account endpoint.
 */
public enum EndpointStatus {
    /**
     * The endpoint is online.
     */
    ONLINE,

    /**
     * The endpoint is offline.
     */
    OFFLINE;
    
}

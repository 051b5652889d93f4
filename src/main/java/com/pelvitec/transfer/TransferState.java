package com.pelvitec.transfer;

/**
 * Lifecycle states of a transfer, listed in the order they are reached.
 */
enum TransferState
{
    /**
     * Transfer is in initializing state
     */
    INITIALIZING,

    /**
     * Transfer is in running state
     */
    RUNNING,

    /**
     * Transfer was canceled
     */
    CANCELED,

    /**
     * Transfer finished
     */
    FINISHED
}

/*
 * Names four upload lifecycle states: initializing, running, canceled and finished.
 */
package com.pelvitec.transfer;

enum UploadState {
    INITIALIZING,
    RUNNING,
    CANCELED,
    FINISHED;
}

/*
 * AutoUploader.onChunkFailed posts this when it has a Handler, so handleChunkFailed runs on that
 * handler's thread with the stored token, offset, size and error.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

class DeferredChunkFailTask implements Runnable {
    final AutoUploader owner;
    final Object token;
    final int offset;
    final int size;
    final Address error;

    DeferredChunkFailTask(final AutoUploader owner, final Object token, final int offset, final int size, final Address error) {
        this.owner = owner;
        this.token = token;
        this.offset = offset;
        this.size = size;
        this.error = error;
    }

    @Override
    public void run() {
        this.owner.handleChunkFailed(this.token, this.offset, this.size, this.error);
    }
}

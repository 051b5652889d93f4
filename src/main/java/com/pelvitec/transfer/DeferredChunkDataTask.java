/*
 * Captures one received chunk so it can run later and forwards each value unchanged to
 * handleChunkData. The captured values are the token, offset, data array with its valid length,
 * and completed flag.
 */
package com.pelvitec.transfer;

class DeferredChunkDataTask implements Runnable {
    final AttachmentDownloader owner;
    final Object token;
    final int offset;
    final byte[] data;
    final int length;
    final boolean completed;

    DeferredChunkDataTask(final AttachmentDownloader owner, final Object token, final int offset, final byte[] data, final int length, final boolean completed) {
        this.owner = owner;
        this.token = token;
        this.offset = offset;
        // The array is held by reference, so its contents are read when run executes, not when
        // this object is built.
        this.data = data;
        this.length = length;
        this.completed = completed;
    }

    @Override
    public void run() {
        this.owner.handleChunkData(this.token, this.offset, this.data, this.length, this.completed);
    }
}

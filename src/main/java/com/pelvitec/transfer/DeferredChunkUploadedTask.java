/*
 * AutoUploader.onChunkUploaded posts this when it has a Handler, so handleChunkUploaded runs on
 * that handler's thread with the stored token, offset, size and completed flag.
 */
package com.pelvitec.transfer;

class DeferredChunkUploadedTask implements Runnable {
    final AutoUploader owner;
    final Object token;
    final int offset;
    final int size;
    final boolean completed;

    DeferredChunkUploadedTask(final AutoUploader owner, final Object token, final int offset, final int size, final boolean completed) {
        this.owner = owner;
        this.token = token;
        this.offset = offset;
        this.size = size;
        this.completed = completed;
    }

    @Override
    public void run() {
        this.owner.handleChunkUploaded(this.token, this.offset, this.size, this.completed);
    }
}

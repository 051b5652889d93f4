/*
 * Defers a chunk failure for the downloader. It stores the token, offset, size and error, and when
 * run passes them to handleChunkFailed in that order.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

class DeferredChunkErrorTask implements Runnable {
    final AttachmentDownloader owner;
    final Object token;
    final int offset;
    final int size;
    final Address error;

    DeferredChunkErrorTask(final AttachmentDownloader owner, final Object token, final int offset, final int size, final Address error) {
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

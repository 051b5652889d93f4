/*
 * Defers an info result. The token, an offset and a payload object are stored, then handed to the
 * downloader's handleInfo in that order when run.
 */
package com.pelvitec.transfer;

class DeferredOffsetTask implements Runnable {
    final AttachmentDownloader owner;
    final Object token;
    final int offset;
    final Object payload;

    DeferredOffsetTask(final AttachmentDownloader owner, final Object token, final int offset, final Object payload) {
        this.owner = owner;
        this.token = token;
        this.offset = offset;
        this.payload = payload;
    }

    @Override
    public void run() {
        this.owner.handleInfo(this.token, this.offset, this.payload);
    }
}

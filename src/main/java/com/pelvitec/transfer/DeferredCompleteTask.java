/*
 * Holds only a token, and when run calls the downloader's handleCanceled with it.
 */
package com.pelvitec.transfer;

class DeferredCompleteTask implements Runnable {
    final AttachmentDownloader owner;
    final Object token;

    DeferredCompleteTask(final AttachmentDownloader owner, final Object token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run() {
        this.owner.handleCanceled(this.token);
    }
}

/*
 * Holds a token and error so that a cancel-failure notice can be posted and later passed to the
 * downloader's handleCancelFailed when run.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

class DeferredCancelTask implements Runnable {
    final AttachmentDownloader owner;
    final Object token;
    final Address error;

    DeferredCancelTask(final AttachmentDownloader owner, final Object token, final Address error) {
        this.owner = owner;
        this.token = token;
        this.error = error;
    }

    @Override
    public void run() {
        this.owner.handleCancelFailed(this.token, this.error);
    }
}

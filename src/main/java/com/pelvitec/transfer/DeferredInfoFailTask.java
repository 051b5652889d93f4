/*
 * Stores a token and error for a failed info request, and when run passes both to the downloader's
 * handleInfoFailed.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

class DeferredInfoFailTask implements Runnable {
    final AttachmentDownloader owner;
    final Object token;
    final Address error;

    DeferredInfoFailTask(final AttachmentDownloader owner, final Object token, final Address error) {
        this.owner = owner;
        this.token = token;
        this.error = error;
    }

    @Override
    public void run() {
        this.owner.handleInfoFailed(this.token, this.error);
    }
}

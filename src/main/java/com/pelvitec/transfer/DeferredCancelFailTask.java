/*
 * Carries an upload cancel-failure notice so that it can be posted to a Handler and later replayed
 * through AutoUploader.handleCancelFailed with the same token and error.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

class DeferredCancelFailTask implements Runnable {
    final AutoUploader owner;
    final Object token;
    final Address error;

    DeferredCancelFailTask(final AutoUploader owner, final Object token, final Address error) {
        this.owner = owner;
        this.token = token;
        this.error = error;
    }

    @Override
    public void run() {
        this.owner.handleCancelFailed(this.token, this.error);
    }
}

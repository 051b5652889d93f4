package com.pelvitec.transfer;

/**
 * Callbacks for the progress, completion, failure and cancellation of a transfer.
 */
public interface TransferListener2
{
    void onComplete();

    void onProgress(int sent, int total);

    void onFailed();

    void onCancel();
}

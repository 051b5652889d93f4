package com.pelvitec.transfer;

/**
 * Callbacks for the start, progress, completion and cancellation of a transfer.
 */
public interface TransferListener2
{
    void onStart();

    void onProgress(int sent, int total);

    void onComplete();

    void onCancel();
}

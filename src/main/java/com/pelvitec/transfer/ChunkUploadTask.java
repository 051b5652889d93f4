/*
 * A runnable that delays a call to the owner's handleInfoFailed, passing the chunk and callback
 * address fixed at construction, until the runnable is executed.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

class ChunkUploadTask implements Runnable
{
    final AutoUploader owner;
    final Object chunk;
    final Address callback;

    ChunkUploadTask(AutoUploader owner, Object chunk, Address callback)
    {
        this.owner = owner;
        this.chunk = chunk;
        this.callback = callback;
    }

    public void run()
    {
        owner.handleInfoFailed(chunk, callback);
    }
}

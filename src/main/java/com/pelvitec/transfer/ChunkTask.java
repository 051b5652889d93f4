/*
 * A runnable that, when run, passes its stored chunk to the owner's handleCanceled.
 */
package com.pelvitec.transfer;

class ChunkTask implements Runnable
{
    final AutoUploader owner;
    final Object chunk;

    ChunkTask(AutoUploader owner, Object chunk)
    {
        this.owner = owner;
        this.chunk = chunk;
    }

    public void run()
    {
        owner.handleCanceled(chunk);
    }
}

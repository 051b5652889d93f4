/*
 * A runnable that, when executed, calls the owner's onReady with the chunk and the enabled flag
 * captured at construction.
 */
package com.pelvitec.transfer;

class ChunkWriteTask implements Runnable
{
    final AutoUploader owner;
    final Object chunk;
    final boolean enabled;

    ChunkWriteTask(AutoUploader owner, Object chunk, boolean enabled)
    {
        this.owner = owner;
        this.chunk = chunk;
        this.enabled = enabled;
    }

    public void run()
    {
        owner.onReady(chunk, enabled);
    }
}

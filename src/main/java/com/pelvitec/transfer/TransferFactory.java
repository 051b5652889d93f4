/*
 * Creates a ChunkedTransfer that uses the given tracker factory.
 */
package com.pelvitec.transfer;

public interface TransferFactory
{
    public ChunkedTransfer createTransfer(ChunkTrackerFactory tracker);
}

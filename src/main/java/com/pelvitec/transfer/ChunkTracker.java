/*
 * Tracks per-chunk sent and done state; ChunkedTransfer iterates getChunks through it.
 */
package com.pelvitec.transfer;

import java.util.Collection;

public interface ChunkTracker
{
    void reset();
    Boolean acknowledge(Chunk chunk);
    void markSent(Chunk chunk, Boolean value);
    Boolean isDone(Chunk chunk);
    Collection getChunks();
    int size();
}

/*
 * Base class for a transfer split into fixed-size chunks, whose per-chunk state lives in a
 * ChunkTracker. nextChunk walks the tracker's chunks in iteration order, returns the first one
 * that is not done and marks it sent. acknowledgeChunk records completion and counts it, and
 * getProgress turns that count into a percentage. The target and chunk size may change only until
 * the first nextChunk call, which sets requested.
 */
package com.pelvitec.transfer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public abstract class ChunkedTransfer
{
    protected ChunkTrackerFactory trackerFactory;
    protected ChunkTracker tracker;
    protected int chunkSize;
    protected int totalCount;
    protected int sentCount;
    /**
     * Set by the first nextChunk call and never cleared here; after that, setTarget and
     * setChunkSize throw.
     */
    protected boolean requested;
    protected Object target;

    public ChunkedTransfer(ChunkTrackerFactory trackerFactory)
    {
        this.trackerFactory = trackerFactory;
        chunkSize = ChunkConstants.CHUNK_SIZE;
    }

    public abstract void close() throws IOException;

    public abstract long getOffset();

    public abstract void seek(long offset) throws IOException;

    public void setTarget(Object target) throws IOException
    {
        if (requested)
        {
            throw new IllegalStateException("Can't initialize after chunks requested");
        }

        this.target = target;
    }

    public void setChunkSize(int chunkSize) throws IOException
    {
        if (requested)
        {
            throw new IllegalStateException("Chunk size changing not allowed after requesting chunk");
        }

        this.chunkSize = chunkSize;

        // An existing tracker is reset after a size change, and the current target is then passed
        // back through setTarget. Nothing happens when there is no tracker yet.
        if (tracker != null)
        {
            tracker.reset();

            if (target != null)
            {
                setTarget(target);
            }
        }
    }

    /**
     * Requires both a target and a tracker. Returns true as soon as one chunk is not done, and
     * false for a tracker with no chunks.
     */
    public boolean hasPendingChunks()
    {
        if (target == null)
        {
            throw new IllegalStateException("Target not initialized");
        }

        if (tracker == null)
        {
            throw new IllegalStateException("Chunks not initialized");
        }

        Collection chunks = tracker.getChunks();
        boolean result = false;

        for (Iterator it = chunks.iterator(); it.hasNext();)
        {
            Chunk chunk = (Chunk) it.next();
            boolean done = tracker.isDone(chunk);

            if (!done)
            {
                result = true;

                break;
            }
        }

        return result;
    }

    public Chunk nextChunk()
    {
        if (target == null)
        {
            throw new IllegalStateException("Target not initialized");
        }

        if (tracker == null)
        {
            throw new IllegalStateException("Chunks not initialized");
        }

        // Set before the search, so even a call that finds nothing locks the target and chunk
        // size.
        requested = true;
        Chunk result = null;
        Collection chunks = tracker.getChunks();

        for (Iterator it = chunks.iterator(); it.hasNext();)
        {
            Chunk chunk = (Chunk) it.next();
            boolean done = tracker.isDone(chunk);

            if (!done)
            {
                result = chunk;
                tracker.markSent(result, Boolean.TRUE);

                break;
            }
        }

        // Null when every chunk is done or the tracker holds none.
        return result;
    }

    /**
     * Needs a tracker to be set. The Boolean that acknowledge returns is ignored, and sentCount
     * rises on every call, repeats included.
     */
    public void acknowledgeChunk(Chunk chunk)
    {
        tracker.acknowledge(chunk);
        sentCount++;
    }

    public int getProgress()
    {
        int result = 0;

        // A totalCount of zero gives 0 instead of dividing by zero.
        if (totalCount != 0)
        {
            // Integer division truncates: 3 sent of 8 gives 300 / 8 = 37.
            result = sentCount * 100 / totalCount;
        }

        return result;
    }
}

/*
 * Creates a ChunkTracker for the given size.
 */
package com.pelvitec.transfer;

public interface ChunkTrackerFactory
{
    ChunkTracker createTracker(int size);
}

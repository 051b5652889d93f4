/*
 * Each createTracker call returns a new BooleanMap built from this factory and the size;
 * getInstance returns the instance held by InstanceHolder.
 */
package com.pelvitec.transfer;

public class DefaultChunkTrackerFactory implements ChunkTrackerFactory
{
    DefaultChunkTrackerFactory()
    {
    }

    public static DefaultChunkTrackerFactory getInstance()
    {
        return InstanceHolder.instance;
    }

    public ChunkTracker createTracker(int size)
    {
        return new BooleanMap(this, size);
    }
}

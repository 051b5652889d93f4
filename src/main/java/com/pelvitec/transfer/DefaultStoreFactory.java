/*
 * Serves the instance held in ChunkCacheHolder.cache and makes each tracker a FlagMap of the
 * requested size.
 */
package com.pelvitec.transfer;

public class DefaultStoreFactory implements ChunkTrackerFactory {

	public static DefaultStoreFactory getInstance() {
		return ChunkCacheHolder.cache;
	}

	DefaultStoreFactory() {
	}

	@Override
	public ChunkTracker createTracker(int size) {
		return new FlagMap(this, size);
	}
}

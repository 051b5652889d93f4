/*
 * Tracks chunks in a HashMap from Chunk to Boolean. markSent records a flag, and acknowledge
 * removes the chunk and returns its flag. isDone returns the flag, or null for an untracked chunk,
 * and getChunks returns the map's live key view.
 */
package com.pelvitec.transfer;

import java.util.HashMap;
import java.util.Set;

class BooleanMap implements ChunkTracker {

		final DefaultChunkTrackerFactory owner;
		HashMap map;

		public BooleanMap(DefaultChunkTrackerFactory owner, int inisize) {
			this.owner = owner;
            map = new HashMap(inisize);
		}

		@Override
		public Set getChunks() {
			return map.keySet();
		}


		@Override
		public void reset() {
			map.clear();
		}

		@Override
		public Boolean isDone(Chunk chunk) {
			return (Boolean) map.get(chunk);
		}

		@Override
		public void markSent(Chunk chunk, Boolean data) {
			map.put(chunk, data);
		}

		@Override
		public Boolean acknowledge(Chunk chunk) {
			return (Boolean) map.remove(chunk);
		}

		@Override
		public int size() {
			return map.size();
		}
	};

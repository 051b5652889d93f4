/*
 * Tracks chunks with one Boolean flag each in two parallel lists, where index i of values belongs
 * to index i of keys. Lookups use indexOf, so chunk equality decides matches and each call scans
 * the list.
 */
package com.pelvitec.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

    class  FlagMap implements ChunkTracker{

    final DefaultStoreFactory owner;
    List keys;
    List values;

        public FlagMap(DefaultStoreFactory owner, int size) {
            this.owner = owner;
            // The size argument is only an initial capacity; the lists can grow past it.
            this.keys = new ArrayList(size);
            this.values = new ArrayList(size);
        }

       @Override
       public Collection getChunks() {
            return keys;
        }

        @Override
        public void reset() {
            keys.clear();
            values.clear();
        }

        @Override
        public Boolean isDone(Chunk chunk) {
            // A chunk that is not tracked counts as done.
            return keys.indexOf(chunk) >= 0 ?
                    (Boolean) values.get(keys.indexOf(chunk)) :
                    Boolean.TRUE;
        }

        @Override
        public void markSent(Chunk chunk, Boolean flag) {
            int index = keys.indexOf(chunk);
            // A new chunk is appended to both lists; a chunk already present only has its flag
            // replaced, so there are no duplicates.
            if (index == -1) {
                keys.add(chunk);
                values.add(flag);
            } else {
                values.set(index, flag);
            }
        }

        @Override
        public Boolean acknowledge(Chunk chunk) {
            int index = keys.indexOf(chunk);
            if (index >= 0) {
                keys.remove(index);
                return (Boolean) values.remove(index);
            }
            return Boolean.FALSE;
        }

        @Override
        public int size() {
            return keys.size();
        }

    }

/*
 * Holds one shared DefaultStoreFactory, created when this holder class is first used.
 */
package com.pelvitec.transfer;

class ChunkCacheHolder {
    static final DefaultStoreFactory cache = new DefaultStoreFactory();

    private ChunkCacheHolder() {
    }
}

/*
 * The default chunk size, 32 * 1024 = 32768, given to each new ChunkedTransfer.
 */
package com.pelvitec.transfer;

class ChunkConstants
{
    static final int CHUNK_SIZE = 32 * 1024;
}

/*
 * Reads transfer metadata and data chunks for an identifier, returning values through array
 * out-parameters alongside a ResultCode.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.ResultCode;

public interface ChunkReader {
    ResultCode readInfo(Object identifier, int[] size, Object[] local);

    ResultCode readChunk(Object identifier, int offset, int size, byte[][] data, int[] totalLength, boolean[] lastChunk);

    ResultCode cancel(Object identifier);
}

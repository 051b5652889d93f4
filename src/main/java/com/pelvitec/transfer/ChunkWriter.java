/*
 * Writes transfer metadata and data chunks for an identifier, reporting store status through a
 * boolean array out-parameter alongside a ResultCode; cancel abandons the transfer.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.ResultCode;

public interface ChunkWriter {
    
    ResultCode writeInfo(Object identifier, int metaDataSize,
                        Object metaData, boolean [] storeStatus);
    
    ResultCode writeChunk(Object identifier, int offset, byte[] data,
                          int totalSize, boolean lastChunk, boolean [] storeStatus);

    ResultCode cancel(Object identifier);
}

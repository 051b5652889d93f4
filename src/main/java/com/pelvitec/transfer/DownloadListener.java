/*
 * Callbacks a downloader uses to report metadata, data chunks and cancellation for a transfer
 * identifier, with each failure carrying an Address that callers read result and error codes from.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

public interface DownloadListener {

    void onInfoDownloaded(Object identifier, int metaDataSize, Object metaData);
    
    void onChunkDownloaded(Object identifier, int offset, byte[] data, int totalSize, boolean last);
    
    void onCanceled(Object identifier);

    void onInfoFailed(Object identifier, Address address);

    void onChunkFailed(Object identifier, int offset, int size, Address address);  
    
    void onCancelFailed(Object identifier, Address address);

    /**
     * Forwards to onChunkDownloaded, so implementers need only that method.
     */
    default void onDownloaded(Object identifier, int offset, byte[] data, int totalSize, boolean last) {
        onChunkDownloaded(identifier, offset, data, totalSize, last);
    }
}

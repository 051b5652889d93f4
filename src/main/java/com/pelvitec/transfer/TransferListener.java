/*
 * Callbacks an uploader uses to report readiness, each uploaded chunk and cancellation for a
 * transfer identifier, with each failure carrying an Address.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.Address;

public interface TransferListener {
    
    void onReady(Object identifier, boolean canceled);
    
    void onChunkUploaded(Object identifier, int offset, int chunkSize, boolean last);
    
    void onCanceled(Object identifier);

    void onInfoFailed(Object identifier, Address address);

    void onChunkFailed(Object identifier, int offset, int chunkSize, Address address);  
    
    void onCancelFailed(Object identifier, Address address);    

    /**
     * Forwards to onChunkUploaded, so implementers need only that method.
     */
    default void onUploaded(Object identifier, int offset, int chunkSize, boolean last) {
        onChunkUploaded(identifier, offset, chunkSize, last);
    }
    
}

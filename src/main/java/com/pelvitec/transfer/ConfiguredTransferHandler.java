/*
 * Binds a TransferSession to one TransportAddress. Each TransferService call forwards to a session
 * request with that stored address added and returns the session's result code unchanged.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;

public class ConfiguredTransferHandler extends TransferSession implements TransferStarter, TransferService {
    /**
     * Holds the very object the creator passed in, not a copy, so any change made to that object
     * is seen by every request.
     */
    private TransportAddress params = null;

    public ConfiguredTransferHandler(final short contentId, final PacketSender sender, final byte transferType, final TransportAddress params) {
        super(contentId, sender, transferType);
        this.params = params;
    }

    @Override
    public ResultCode sendInfo(final Object responseToken) {
        return super.requestDownloadInfo(responseToken, this.params);
    }

    @Override
    public ResultCode sendRange(final Object responseToken, final int offset, final int size) {
        return super.requestDownloadChunk(responseToken, this.params, offset, size);
    }

    @Override
    public ResultCode cancelTransfer(final Object responseToken) {
        return super.requestDownloadCancel(responseToken, this.params);
    }

    /**
     * sendChunk issues the session's upload info request, passing the offset and source object
     * through.
     */
    @Override
    public ResultCode sendChunk(final Object responseToken, final int offset, final Object source) {
        return super.requestUploadInfo(responseToken, this.params, offset, source);
    }

    @Override
    public ResultCode sendChunkBytes(final Object responseToken, final int offset, final byte[] bytes, final int length, final boolean close) {
        return super.requestUploadChunk(responseToken, this.params, offset, bytes, length, close);
    }

    /**
     * finishTransfer issues the session's upload cancel request.
     */
    @Override
    public ResultCode finishTransfer(final Object responseToken) {
        return super.requestUploadCancel(responseToken, this.params);
    }
}

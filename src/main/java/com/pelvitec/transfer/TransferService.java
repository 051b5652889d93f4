/*
 * Defines the transfer operations a session offers in both directions. Downloads use info, range
 * and cancel calls, and uploads use chunk, bytes and finish calls. It also covers listener and
 * data-provider registration. The default methods are alternate names that each forward one-to-one
 * to an abstract call.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.ResultCode;

public interface TransferService {
    ResultCode sendInfo(Object token);

    ResultCode sendRange(Object token, int offset, int size);

    ResultCode sendChunk(Object token, int offset, Object source);

    ResultCode sendChunkBytes(Object token, int offset, byte[] bytes, int length, boolean close);

    void addDataProvider(ChunkReader reader);

    void addDownloadListener(DownloadListener listener);

    void addUploadListener(TransferListener listener);

    ResultCode cancelTransfer(Object token);

    void removeDownloadListener(DownloadListener listener);

    void removeUploadListener(TransferListener listener);

    ResultCode finishTransfer(Object token);

    // The names the scheduler's attachment tasks use for the calls above.

    default ResultCode requestDownloadInfo(Object token) {
        return sendInfo(token);
    }

    default ResultCode downloadChunk(Object token, int offset, int size) {
        return sendRange(token, offset, size);
    }

    default ResultCode cancelDownload(Object token) {
        return cancelTransfer(token);
    }

    /**
     * The second argument, named size here, reaches sendChunk's offset parameter unchanged.
     */
    default ResultCode requestUploadInfo(Object token, int size, Object source) {
        return sendChunk(token, size, source);
    }

    default ResultCode uploadChunk(Object token, int offset, byte[] bytes, int length, boolean close) {
        return sendChunkBytes(token, offset, bytes, length, close);
    }

    default ResultCode cancelUpload(Object token) {
        return finishTransfer(token);
    }
}

/*
 * Splits a RandomAccessFile into chunkSize ranges and registers each one with a new ChunkTracker
 * as not yet done. getOffset reports the file length read at open, and seek resizes the file and
 * rebuilds the chunks, which is allowed only before any chunk is requested.
 */
package com.pelvitec.transfer;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileChunker extends ChunkedTransfer {

    final FileChunkerFactory owner;
    private RandomAccessFile file;
    private long fileSize;

    @Override
    public void setTarget(Object target) throws IOException {
        open((RandomAccessFile) target);
    }

    FileChunker(FileChunkerFactory owner, ChunkTrackerFactory trackerFactory) {
        super(trackerFactory);
        this.owner = owner;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    /**
     * Returns the file length taken at the last open, not a read position.
     */
    @Override
    public long getOffset() {
        return fileSize;
    }

    /**
     * Example: 10000 bytes and chunkSize 4096 give chunks at 0, 4096 and 8192 with lengths 4096,
     * 4096 and 1808, in a tracker sized 10000/4096+1 = 3; an empty file gives no chunks and
     * totalCount 0.
     */
    public void open(RandomAccessFile target) throws IOException {
        super.setTarget(target);
        file = target;
        fileSize = target.length();
        // Offsets and lengths are int, so longer files are refused.
        if (fileSize > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Too big file: " + fileSize + " > " + Integer.MAX_VALUE);
        tracker = trackerFactory.createTracker((int) (fileSize / chunkSize + 1));
        int offset = 0;
        for (int i = 0; offset < fileSize; i++) {
            int length = (int) Math.min(chunkSize, fileSize - offset);
            tracker.markSent(new FileChunk(owner, offset, length, i, target), Boolean.FALSE);
            offset += chunkSize;
        }
        totalCount = tracker.size();
    }

    @Override
    public void seek(long newSize) throws IOException {
        if (newSize < 0L || newSize > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid new size: " + newSize);
        if (requested)
            throw new IllegalStateException("Can't change file size after chunk requested");

        if (file.length() == newSize) {
            return;
        }
        file.setLength(newSize);
        open(file);
    }
}

/*
 * Splits a StreamSource into chunkSize ranges: initChunks opens the shared stream on the source,
 * counts the total length by copying a second stream into a byte counter, and registers one
 * StreamChunk per range with a new tracker as not yet done. getOffset reports that counted length,
 * and seek is refused because the source is read only.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.ByteCountStream;
import com.pelvitec.util.text.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a readable StreamSource into chunks, using the length of the stream when it is opened.
 */
class StreamChunker extends ChunkedTransfer {

    final StreamChunkerFactory owner;
    private long size;

    @Override
    public void setTarget(Object target) throws IOException {
        initChunks((StreamSource) target);
    }

    StreamChunker(StreamChunkerFactory owner, ChunkTrackerFactory trackerFactory) {
        super(trackerFactory);
        this.owner = owner;
    }

    @Override
    public void close() throws IOException {
        ((StreamSource) target).getStream().close();
    }

    @Override
    public long getOffset() {
        return size;
    }

    /**
     * When openStream gives null, as for a source with no path, no chunks are built and size keeps
     * its prior value.
     */
    public void initChunks(StreamSource target) throws IOException {
        super.setTarget(target);
        InputStream stream = target.openStream();
        target.setStream(stream);
        if (stream != null) {
            // available() may give less than the whole (a pipe's buffered bytes), so the length is
            // counted on a stream of its own.
            InputStream counted = target.openStream();
            size = StreamUtils.copyLarge(counted, new ByteCountStream());
            // The counting stream is closed here; the shared stream stays open for the chunks to
            // read.
            counted.close();
            if (size > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Too big file: " + size + " > " + Integer.MAX_VALUE);
            // Example: 5000 bytes and chunkSize 4096 give two chunks, 4096 bytes at 0 and 904 at
            // 4096, in a tracker sized 5000/4096+1 = 2.
            tracker = trackerFactory.createTracker((int) (size / chunkSize + 1));
            int offset = 0;
            for (int i = 0; offset < size; i++) {
                int length = (int) Math.min(chunkSize, size - offset);
                tracker.markSent(new StreamChunk(owner, offset, length, i, (StreamSource) this.target), Boolean.FALSE);
                offset += chunkSize;
            }
            totalCount = tracker.size();
        }
    }

    @Override
    public void seek(long newSize) {
        // Always throws; a stream source cannot be resized.
        throw new IllegalArgumentException("Not implemented! ReferencedObjectChunker is for read only");
    }
}

/*
 * Reads one byte range of a StreamSource that every chunk of the source shares. When the shared
 * stream is open, not past this chunk's offset, and reports at least the chunk's length available,
 * the chunk skips forward, reads in place and records the new position in the source. Otherwise it
 * opens a fresh stream from the source path, reads the range there and closes it, leaving the
 * shared stream and its offset untouched. Writing is not supported.
 */
package com.pelvitec.transfer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class StreamChunk extends Chunk{

            final StreamChunkerFactory owner;

            protected StreamChunk(StreamChunkerFactory owner, int off, int len, int index,
                                StreamSource source) {
                super(off, len, index);
                this.owner = owner;
                super.setPayload(source);
            }

            @Override
            public byte[] readData() throws IOException {
                // A chunk without a source returns null instead of data.
                if (payload == null) {
                    return null;
                }
                // Locks on the shared source so chunks reading it cannot interleave their skips
                // and reads.
                synchronized ((StreamSource) payload) {
                    byte[] data = new byte[length];
                    if ((((StreamSource) payload).getStream() == null) ||
                            ((StreamSource) payload).getOffset() > offset ||
                            ((StreamSource) payload).getStream().available() < length)
                    {
                        // With no path there is no way to reopen the source, so the chunk returns
                        // null.
                        if (((StreamSource) payload).getPath() != null) {
                            InputStream inputStream = null;
                            try {
                                inputStream = ((StreamSource) payload).openStream();
                                // Skips and reads until the whole chunk is in the buffer, because
                                // skip and read can move fewer bytes than asked for.
                                long toSkip = offset;
                                while (toSkip > 0) {
                                    long skipped = inputStream.skip(toSkip);
                                    // A skip of zero is followed by a one-byte read to tell the
                                    // end of the stream from a stall; for offset 8192 a read byte
                                    // leaves toSkip at 8191.
                                    if (skipped <= 0) {
                                        if (inputStream.read() < 0)
                                            throw new EOFException("Stream ended before chunk offset " + offset);
                                        skipped = 1;
                                    }
                                    toSkip -= skipped;
                                }
                                int total = 0;
                                while (total < data.length) {
                                    int n = inputStream.read(data, total, data.length - total);
                                    if (n < 0)
                                        throw new EOFException("Stream ended inside chunk at offset " + offset);
                                    total += n;
                                }
                                return data;
                            } finally {
                                if (inputStream != null)
                                    inputStream.close();
                            }
                        } else {
                            return null;
                        }
                    } else {
                        // Example: the shared stream is at 4096 and this chunk starts at 8192, so
                        // 4096 bytes are skipped before reading.
                        if (((StreamSource) payload).getOffset() < offset) {
                            // skip ahead to this chunk's offset
                            ((StreamSource) payload).getStream().skip(offset - ((StreamSource) payload).getOffset());
                        }
                        int bytesRead = ((StreamSource) payload).getStream().read(data);
                        while (bytesRead < data.length) {
                            bytesRead += ((StreamSource) payload).getStream().read(data, bytesRead, data.length - bytesRead);
                        }
                        ((StreamSource) payload).setOffset(offset + data.length);
                        return data;
                    }
                }
            }

            @Override
            public void writeData(byte[] data) {
                // Always throws, because chunks of a stream are read only.
                throw new IllegalArgumentException("Not implemented! ReferencedObjectChunker is for read only");
            }
        }

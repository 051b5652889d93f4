/*
 * Reads or writes one fixed byte range of a RandomAccessFile that every chunk of the file shares,
 * seeking to the chunk's offset and then back to the saved file pointer so other users of the file
 * keep their position.
 */
package com.pelvitec.transfer;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileChunk extends Chunk{

            final FileChunkerFactory owner;

            protected FileChunk(FileChunkerFactory owner, int off, int len, int index,
                                RandomAccessFile source) {
                super(off, len, index);
                this.owner = owner;
                super.setPayload(source);
            }

            /**
             * Locks on the shared file so two chunks cannot interleave seek and read; readFully
             * throws EOFException if the file ends before offset plus length.
             */
            @Override
            public byte[] readData() throws IOException {
                byte[] data = new byte[length];
                synchronized ((RandomAccessFile) payload) {
                    long position = ((RandomAccessFile) payload).getFilePointer();
                    ((RandomAccessFile) payload).seek(offset);
                    ((RandomAccessFile) payload).readFully(data);
                    ((RandomAccessFile) payload).seek(position);
                    return data;
                }
                }

            @Override
            public void writeData(byte[] data) throws IOException {
                // Writes the whole array starting at the chunk's offset, then restores the file
                // pointer.
                long position = ((RandomAccessFile) payload).getFilePointer();
                synchronized ((RandomAccessFile) payload) {
                    ((RandomAccessFile) payload).seek(offset);
                    ((RandomAccessFile) payload).write(data);
                    ((RandomAccessFile) payload).seek(position);
                }
            }
        }

/*
 * Creates FileChunker transfers bound to this factory; getInstance returns the single instance
 * held by FileChunkerFactoryHolder.
 */
package com.pelvitec.transfer;

public class FileChunkerFactory implements TransferFactory {

    FileChunkerFactory() {
    }

    public static FileChunkerFactory getInstance() {
        return FileChunkerFactoryHolder.instance;
    }

    @Override
    public ChunkedTransfer createTransfer(ChunkTrackerFactory chunker) {
        return new FileChunker(this, chunker);
    }
}

/*
 * Creates StreamChunker transfers bound to this factory; getInstance returns the single instance
 * held by StreamChunkerFactoryHolder.
 */
package com.pelvitec.transfer;

public class StreamChunkerFactory implements TransferFactory {

    StreamChunkerFactory() {
    }

    public static StreamChunkerFactory getInstance() {
        return StreamChunkerFactoryHolder.instance;
    }

    @Override
    public ChunkedTransfer createTransfer(ChunkTrackerFactory chunker) {
        return new StreamChunker(this, chunker);
    }

}

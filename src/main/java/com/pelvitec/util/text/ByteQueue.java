/*
 * Keeps a growable first-in, first-out queue of bytes backed by a RingBuffer; read removes the
 * oldest byte and throws when the queue is empty.
 */
package com.pelvitec.util.text;

public class ByteQueue {

    private RingBuffer buffer;
    
    private int size;
    
    public ByteQueue() {
        this(0);
    }
    
    public ByteQueue(int size) {
        this.size = size;
        reset();
    }
    
    public void write(byte b) {
        buffer.add(b);
    }
    
    public byte read() {
        return buffer.read();
    }
    
    public int available() {
        return buffer.size();
    }
    
    /**
     * A size of zero or less selects the RingBuffer's default capacity, and every reset drops all
     * queued bytes by replacing the buffer.
     */
    public void reset() {
        if (size > 0) {
            buffer = new RingBuffer(size);
        } else {
            buffer = new RingBuffer();
        }
    }
    
}

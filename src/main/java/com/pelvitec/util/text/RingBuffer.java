/*
 * Stores bytes first-in, first-out in a circular array that doubles when full; head is the next
 * slot to read and tail the next slot to write.
 */
package com.pelvitec.util.text;

class RingBuffer {

    protected byte[] data;
    protected int head;
    protected int tail;
    
    public RingBuffer() {
        this(32);
    }
    
    public RingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("The size must be greater than 0");
        }
        // One slot is always left empty so that head == tail means empty rather than full;
        // capacity 32 allocates 33 bytes.
        data = new byte[(capacity + 1)];

        head = 0;
        tail = 0;
    }
    
    public int size() {

        int size = 0;
        
        if (tail < head) {
            // When tail has wrapped, for example length 5, head 3 and tail 1, the size is 5 - 3 +
            // 1 = 3.
            size = data.length - head + tail;
        } else {
            size = tail - head;
        }

        return size;
    }

    public boolean isEmpty() {
        final int size = this.size();
        return (size == 0);
    }
    
    public boolean add(byte value) {

        // Is the buffer filled up?
        if (size() + 1 >= data.length) {
            // Growth happens when the spare slot would be used and doubles the capacity, so 33
            // slots become 65. Elements are copied in order from head, so the new array starts at
            // index 0.
            byte[] tmp = new byte[((data.length - 1) * 2) + 1];

            int i = head;
            int j = 0;
            
            // Copy the wrapping parts
            while (i != tail) {
                tmp[j] = data[i];
                data[i] = 0;

                ++j;
                ++i;
                if (i == data.length) {
                    i = 0;
                }
            }

            data = tmp;
            head = 0;
            tail = j;
        }

        // Finally, add the element to the buffer
        data[tail] = value;
        ++tail;

        if (tail >= data.length) {
            tail = 0;
        }

        return true;
    }

    public byte read() {
        
        // Reading an empty buffer throws IllegalStateException.
        checkNotEmpty();

        byte value = data[head];
        ++head;
        
        if (head >= data.length) {
            head = 0;
        }

        return value;
    }

    private void checkNotEmpty() {
        if (isEmpty()) {
            throw new IllegalStateException("The buffer is already empty");
        }
    }
    
}

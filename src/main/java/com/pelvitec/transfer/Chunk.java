package com.pelvitec.transfer;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * A slice of a transfer, given by offset, length and index; subclasses read and write its bytes.
 */
public abstract class Chunk
{
    public final int offset;
    public final int length;
    public final int index;
    public Object payload;

    protected Chunk(int offset, int length, int index)
    {
        this.offset = offset;
        this.length = length;
        this.index = index;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    public abstract byte[] readData() throws IOException;

    /** The chunk's bytes, as the scheduler's upload task sends them. */
    @SneakyThrows
    public byte[] getChunkSize()
    {
        return readData();
    }

    public abstract void writeData(byte[] data) throws IOException;

    /**
     * Chunks are equal when offset, length and index match and the payloads are both null, the
     * same object, or equal; hashCode uses offset, length and index to match.
     */
    public boolean equals(Object object)
    {
        return object != null && object instanceof Chunk &&
               ((Chunk) object).offset == offset && ((Chunk) object).length == length && ((Chunk) object).index == index &&
               (((Chunk) object).payload == payload || payload != null && payload.equals(((Chunk) object).payload));
    }

    public int hashCode()
    {
        return (offset * 31 + length) * 31 + index;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Chunk[").append('@').append(offset).append('(').append(length).
                append(')').append('#').append(index).append(']');

        return sb.toString();
    }
}

package com.pelvitec.util.text;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LineBreakOutputStream extends FilterOutputStream {

    private static byte[] EMPTY = new byte[0];
    
    private final int options;
    private final Coder coder;
    
    private byte[] buffer = null;
    private int bufferPos = 0;
    
    /**
     * Performs Base64 encoding or decoding on the data written to the stream, 
     * writing the result to another OutputStream.
     * 
     * @param out         the OutputStream to write the processed data to 
     * @param flags       bit flags for controlling the coder
     * @param encode       {@code true} if encoding, {@code false} if 
     *                     decoding
     */
    public LineBreakOutputStream(final OutputStream out, final int flags, final boolean encode) {
        // Bit 0x10 in flags is read only in close. The other bits go to the coder.
        super(out);
        this.options = flags;
        if (encode) {
            coder = new Base64Encoder(flags, null);
        } else {
            coder = new Base64Decoder(flags, null);
        }
    }
    
    public LineBreakOutputStream(final OutputStream out, final int flags) {
        this(out, flags, true);
    }
    
    /**
     * Buffers the byte; buffered bytes are converted to/from Base64
     * notation once the buffer is full or the stream is closed.
     * 
     * @param b     the byte to write
     */
    public void write(final int b) throws IOException {
        // The buffer is allocated on the first single-byte write, so streams used only for bulk
        // writes never allocate it.
        if (buffer == null) {
            buffer = new byte[1024];
        }
        if (bufferPos >= buffer.length) {
            // The buffer is full, process it before adding more.
            processBytes(buffer, 0, bufferPos, false);
            bufferPos = 0;
        }
        buffer[bufferPos++] = (byte) b;
    }
    
    private void flushBuffer() throws IOException {
        if (bufferPos > 0) {
            processBytes(buffer, 0, bufferPos, false);
            bufferPos = 0;
        }
    }
    
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (len > 0) {
            // Bytes buffered by write(int) must go out first, or they would land after this block.
            flushBuffer();
            processBytes(b, off, len, false);
        }
    }

    /**
     * Closes this output stream, causing any buffered data to be 
     * encoded (or decoded), flushed, and written out to the stream.
     */
    public void close() throws IOException {
        // The first IOException is kept and the later one dropped, so a failed coder flush still
        // lets the underlying stream be closed or flushed.
        IOException ex = null;
        try {
            flushBuffer();
            // Finish the coder so it can write any trailing
            // line break or Base64 padding bytes.
            processBytes(EMPTY, 0, 0, true);
        } catch (IOException e) {
            ex = e;
        }
        try {
            // Flag 0x10 keeps the underlying stream open.
            if ((options & 0x10) == 0) {
                out.close();
            } else {
                // We shouldn't close the underlying stream, but we still
                // need to make sure the output ends (if necessary).
                out.flush();
            }
        } catch (IOException e) {
            if (ex == null) ex = e;
        }
        if (ex != null) {
            throw ex;
        }
    }
    
    /**
     * Encodes/decodes and writes out the given block of data.
     * 
     * @param input
     *          the byte array of data to process
     * @param offset
     *          the index of the beginning of the block
     * @param length
     *          the number of bytes to process
     */
    private void processBytes(final byte[] input, final int offset, final int length, final boolean finish) throws IOException {
        // The coder's output array is reused while it is large enough, and replaced with a bigger
        // one otherwise.
        coder.output = ensureCapacity(coder.output, coder.getMaxOutputSize(length));
        if (!coder.process(input, offset, length, finish)) {
            // Only reachable when decoding malformed input.
            throw new IOException("bad base-64");
        }
        // Only the bytes this call produced are written; the rest of the reused array is stale.
        out.write(coder.output, 0, coder.outputLength);
    }
    
    private byte[] ensureCapacity(final byte[] buf, final int capacity) {
        return buf != null && buf.length >= capacity ?
            buf : new byte[capacity];
    }
    
}

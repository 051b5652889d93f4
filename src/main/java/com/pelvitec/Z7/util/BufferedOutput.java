package com.pelvitec.Z7.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers writes to the wrapped stream; bytes reach it only when the buffer fills, on flush, or
 * when a large write bypasses the buffer. Not thread-safe: count is updated without locking.
 */
public class BufferedOutput extends FilterOutputStream
{
	/**
	 * The internal byte array containing the data.
	 */
	protected final byte[] buffer;

	/**
	 * The number of valid bytes in the buffer.
	 * This value is always in the range <tt>0</tt>
	 * through <tt>buffer.length</tt>; elements
	 * <tt>buffer[0]</tt> through <tt>buffer[count-1]
	 * </tt>contain valid byte data.
	 */
	protected int      count;

	/**
	 * Creates a new <tt>BufferedOutput</tt>
	 * with the specified buffer size, and saves its
	 * argument, the output stream <tt>out</tt>, for
	 * later use.  An internal buffer array
	 * of length  <tt>size</tt> is created and
	 * stored in <tt>buffer</tt>.
	 *
	 * @param   out    the underlying output stream.
	 * @param   size   the buffer size.
	 * @exception IllegalArgumentException if size <= 0.
	 */
	public BufferedOutput(final OutputStream out, final int size)
	{
		super(out);
		if (size <= 0) throw new IllegalArgumentException(
			"Buffer capacity <= 0");
		buffer = new byte[size];
	}

	/**
	 * Writes the specified byte to this buffered output stream.
	 *
	 * @param      b   the byte to be written.
	 * @exception  IOException  if an I/O error occurs.
	 */
	@Override
	public void write(final int b) throws IOException
	{
		// The buffer is flushed as soon as it becomes full, so on entry count is always below
		// buffer.length and this index never overflows.
		buffer[count++] = (byte) b;
		if (count >= buffer.length) flushBuffer();
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this buffered output stream.
	 *
	 * Ordinarily this method stores bytes from the given array into this
	 * stream's buffer, flushing the buffer to the underlying output stream as
	 * needed.  However, if this stream's buffer is empty, and the requested
	 * length is at least as large as this stream's buffer, then this method
	 * writes directly to the underlying stream to avoid needless copying.
	 *
	 * @param      b     the data.
	 * @param      off   the start offset in the data.
	 * @param      len   the number of bytes to write.
	 * @exception  IOException  if an I/O error occurs.
	 */
	@Override
	public void write(final byte[] b, final int off, final int len)
		throws IOException
	{
		// true when the data does not fit into the remaining buffer space
		boolean overflow = false;
		final int capacity = buffer.length;
		int copied;
		// nothing in buffer and len is long enough to bypass the buffer?
		if (count == 0 && len >= capacity)
		{
			// Empty buffer and a write at least one buffer long: nothing is copied and the whole
			// range goes straight to the underlying stream below.
			copied = 0;
			overflow = true;
		}
		else
		{
			// buffer the maximum possible
			copied = Math.max(capacity - count, 0);
			// When len equals the free space, the buffer is filled exactly and then flushed, which
			// keeps count below capacity between calls.
			if (len >= copied)
				overflow = true;
			if (!overflow)
				copied = len;
			// Example: capacity 8, count 5, len 10 copies 3 bytes, flushes, then handles the
			// remaining 7 below.
			copyIntoBuffer(b, off, copied);
			if (overflow)
				flushBuffer();
		}
		if (overflow)
		{
			// After a flush the buffer is empty, so a remainder shorter than capacity can always
			// be buffered whole.
			final int remaining = len - copied;
			if (remaining > 0)
			{
				final int offset = copied + off;
				if (remaining < capacity)
					copyIntoBuffer(b, offset, remaining);
				// remaining data is too long for the buffer -- write it directly
				else
					out.write(b, offset, remaining);
			}
		}
	}

	/**
	 * Flushes this buffered output stream. This forces any
	 * buffered output bytes to be written out to the underlying
	 * output stream.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	@Override
	public void flush() throws IOException
	{
		// Buffered bytes must be handed to out before out.flush(), or they would stay behind in
		// this buffer.
		flushBuffer();
		out.flush();
	}

	/**
	 * Copies data into the retained buffer for later writing.
	 *
	 * @param b the source of the data.
	 * @param off the offset in the source of the data.
	 * @param len the number of bytes of data to copy.
	 */
	private void copyIntoBuffer(final byte[] b, final int off, final int len)
	{
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	/**
	 * Flush the internal buffer.
	 */
	private void flushBuffer() throws IOException
	{
		if (count > 0)
		{
			out.write(buffer, 0, count);
			count = 0;
		}
	}
}

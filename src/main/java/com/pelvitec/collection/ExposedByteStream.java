package com.pelvitec.collection;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream based byte buffer that exposes the internal buffer.
 */
public class ExposedByteStream extends ByteArrayOutputStream {

	public ExposedByteStream() {
		super();
	}

	/**
	 * @param size
	 *          initial capacity
	 */
	public ExposedByteStream(int size) {
		super(size);
	}

	/**
	 * @return the internal buffer for reading, please do _not_ change it!
	 */
	public byte[] getBuffer() {
		// The returned array may be longer than the written data; only the first size() bytes are
		// valid.
		return this.buf;
	}
}

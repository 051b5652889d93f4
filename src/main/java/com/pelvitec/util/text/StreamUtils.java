package com.pelvitec.util.text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * General IO stream manipulation utilities.
 * <ul>
 * <li>closing (no exceptions)
 * <li>copying streams
 * </ul>
 *
 */
public class StreamUtils {
    
	/** The system directory separator character. */
	public static final char SEPARATOR_CHAR = File.separatorChar;

	/** The system line separator string. */
	public static final String LINE_SEPARATOR;
	static {
	    // PrintWriter.println writes the platform line separator, so the captured text matches
	    // this system.
	    StringWriter buf = new StringWriter(4);
	    PrintWriter out = new PrintWriter(buf);
	    out.println();
	    LINE_SEPARATOR = buf.toString();
	}

	/**
	 * Closes a <code>InputStream</code> unconditionally.
	 * <p>
	 * Equivalent to {@link InputStream#close()}, except any exceptions will be ignored.
	 * This is typically used in finally blocks.
	 *
	 * @param input  the InputStream to close, may be null or already closed
	 */
	public static void closeQuietly(InputStream input) {
	    if (input == null) return;
	    try {
	        input.close();
	    } catch (IOException e) {
	        // ignore
	    }
	}

	/**
	 * Closes a <code>OutputStream</code> unconditionally.
	 * <p>
	 * Equivalent to {@link OutputStream#close()}, except any exceptions will be ignored.
	 * This is typically used in finally blocks.
	 *
	 * @param output  the OutputStream to close, may be null or already closed
	 */
	public static void closeQuietly(OutputStream output) {
	    if (output == null) return;
	    try {
	        output.close();
	    } catch (IOException e) {
	        // ignore
	    }
	}
	
	/**
	 * Returns -1 past Integer.MAX_VALUE bytes, but the whole stream has still been copied by then.
	 */
	public static int copy(InputStream source, OutputStream target) throws IOException {
	    long count = copyLarge(source, target);
	    if (count > Integer.MAX_VALUE) {
	        return -1;
	    }
	    return (int) count;
	}
    
    /**
     * Copies in 4096-byte chunks until end of stream and closes neither stream.
     */
    public static long copyLarge(InputStream source, OutputStream target) throws IOException {
        byte[] chunk = new byte[4096];
        long count = 0;
        int n;
        while (-1 != (n = source.read(chunk))) {
            target.write(chunk, 0, n);
            count += n;
        }
        return count;
    }
}

/*
 * Static entry points that wrap streams in deflating or inflating decorators, plus process-wide
 * byte counters that those decorators add to when they log compression statistics.
 */
package com.pelvitec.provisioning;

import app.logging.AppLogger;

import java.io.InputStream;
import java.io.OutputStream;

public class CompressionStreams
        {

    static final AppLogger log = AppLogger.getLoggerFor(CompressionStreams.class);

    public static OutputStream compressOutput(OutputStream output) {
        return new DeflatingOutputStream(output);
    }
    
    public static InputStream decompressInput(InputStream input) {
        return new InflatingInputStream(input);
		}

    /**
     * These are running byte totals across every stream in the process, read and updated by
     * DeflatingOutputStream and InflatingInputStream.
     */
    static int totalDeflateInput = 0;
    static int totalDeflateOutput = 0;
    static int totalInflateInput = 0;
    static int totalInflateOutput = 0;

}

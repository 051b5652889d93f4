/*
 * An InflaterInputStream that logs decompression statistics once, the first time a read leaves the
 * inflater finished. On a timeout it closes itself and forwards the timeout to the wrapped stream
 * if that stream is also a listener.
 */
package com.pelvitec.provisioning;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

class InflatingInputStream extends InflaterInputStream
        implements TimeoutListener {

    InflatingInputStream(InputStream input) {
        super(input);
		}

    @Override
    public void onTimeout() throws IOException {
        
        close(); // finish with our inflater

        if (in instanceof TimeoutListener) { // finish with our input
            ((TimeoutListener) in).onTimeout();
		}
		}
    
    @Override
    public int read() throws IOException {

        int result = super.read();

        // inf.finished() becomes true once the end of the deflate data has been decoded; the flag
        // keeps the totals from being added again on later reads.
        if ((!statsRecorded) && (inf.finished())) {
            recordStats();
		}
        
        return result;
		}

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {

        int result = super.read(buffer, offset, length);

        if ((!statsRecorded) && (inf.finished())) {
            recordStats();
		}
        
        return result;
		}
    
    private void recordStats() {
        statsRecorded = true;

        int inputSize = inf.getTotalIn();
        int decompressedSize = inf.getTotalOut();

        CompressionStreams.totalInflateInput += inputSize;
        CompressionStreams.totalInflateOutput += decompressedSize;

        // Growth as a percent of compressed size: 250 bytes in and 1000 out gives (750*100)/250 =
        // 300.
        int inflatePercent = ((decompressedSize - inputSize) * 100) / inputSize;
        int inflationRate = ((CompressionStreams.totalInflateOutput - CompressionStreams.totalInflateInput) * 100)
                / CompressionStreams.totalInflateOutput;
        
        CompressionStreams.log.debug("decompressed payload (was " + inputSize
                + ", now " + decompressedSize + " bytes, an inflation of "
                + inflatePercent + "%)");
        CompressionStreams.log.debug("  totals: "
                + CompressionStreams.totalInflateInput + " compressed, "
                + CompressionStreams.totalInflateOutput
                + " raw, an inflation rate of " + inflationRate + "%");
		}
    
    /**
     * Set by recordStats so that each stream contributes to the shared totals at most once.
     */
    private boolean statsRecorded = false;
		}

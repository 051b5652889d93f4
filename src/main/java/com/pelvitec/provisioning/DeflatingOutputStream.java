/*
 * A DeflaterOutputStream that, on a timeout, writes out its remaining compressed data and may log
 * savings. It then closes itself and passes the timeout on to the wrapped stream if that stream is
 * also a listener.
 */
package com.pelvitec.provisioning;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

class DeflatingOutputStream extends DeflaterOutputStream
        implements TimeoutListener {

    DeflatingOutputStream(OutputStream output) {
        super(output);
		}

    @Override
    public void onTimeout() throws IOException {
        
        // finish() writes all pending deflated bytes, so the totals read below are final.
        finish(); // finish with our def

        // The per-stream statistics and the shared totals are updated only when debug logging is
        // enabled.
        if (CompressionStreams.log.isDebugEnabled()) {
            // remember the deflater's totals
            int inputSize = def.getTotalIn();
            int compressedSize = def.getTotalOut();

            CompressionStreams.totalDeflateInput += inputSize;
            CompressionStreams.totalDeflateOutput += compressedSize;

            // Percent saved, using integer division: 1000 bytes in and 250 out gives
            // (750*100)/1000 = 75.
            int deflatePercent = ((inputSize - compressedSize) * 100)
                    / inputSize;
            int compressionRate =
                    ((CompressionStreams.totalDeflateInput - CompressionStreams.totalDeflateOutput) * 100)
                            / CompressionStreams.totalDeflateInput;
            
            CompressionStreams.log.debug("compressed payload (was " + inputSize
                    + ", now " + compressedSize + " bytes, a savings of "
                    + deflatePercent + "%");
            CompressionStreams.log.debug("  totals: "
                    + CompressionStreams.totalDeflateInput + " raw, "
                    + CompressionStreams.totalDeflateOutput
                    + " compressed, a compression rate of " + compressionRate
                    + "%");
		}

        // close() ends the deflater and, through DeflaterOutputStream, also closes the wrapped
        // stream before the timeout is forwarded to it.
        close(); // finish with our deflater

        if (out instanceof TimeoutListener) { // finish with our output
            ((TimeoutListener) out).onTimeout();
		}
		}
		}

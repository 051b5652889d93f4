/*
 * Wraps a stream in a keyed MAC output stream or an HMAC-verifying input stream for
 * TransportStreamFactory, passing opMode through unchanged. Any exception from construction is
 * logged as a warning and reported by returning null instead of being thrown, so every caller must
 * check for null.
 */
package com.pelvitec.provisioning;

import app.logging.AppLogger;
import com.pelvitec.crypto.HmacVerifyingInputStream;
import com.pelvitec.crypto.MacOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class CryptoStreams
{
    private static final AppLogger log = AppLogger.getLoggerFor(CryptoStreams.class);

    public static OutputStream createEncryptionStream (byte[] key, OutputStream out, int opMode)
    {
        OutputStream s = null;
        try
        {
            s = new MacOutputStream(key, out, opMode);
        }
        catch (Exception e)
        {
            log.warn("error creating encryption stream", e);
        }
        return s;
    }

    public static InputStream createDecryptionStream (byte[] key, InputStream in, int opMode)
    {
        InputStream s = null;
        try
        {
            s = new HmacVerifyingInputStream(key, in, opMode);
        }
        catch (Exception e)
        {
            log.warn("error creating decryption stream", e);
        }
        return s;
    }
}

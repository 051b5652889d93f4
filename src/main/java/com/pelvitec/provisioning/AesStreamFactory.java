/*
 * Wraps caller-supplied streams in the crypto package's decrypting or encrypting decorators for a
 * given AES key. Any construction failure becomes a logged warning and a null return instead of an
 * exception, so callers must check the result before using it.
 */
package com.pelvitec.provisioning;

import app.logging.AppLogger;

import com.pelvitec.crypto.DecryptingInputStream;
import com.pelvitec.crypto.EncryptingOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Constructs input/output streams using AES encryption.
 */
public class AesStreamFactory {

    private static final AppLogger log = AppLogger
            .getLogger("Z7AESEncryptionCodec");

    /**
     * Decorates the input stream with an AES decryptor.
     * 
     * @param key -
     *            the AES key
     * @param base -
     *            the input stream to decorate
     * @return a new stream that decrypts input with the given key, or null
     *         if it could not be created
     */
    public static InputStream decryptStream(byte[] key, InputStream base) {
        // Starts as null so that a failed constructor leaves the method returning null, with the
        // exception swallowed after logging.
        DecryptingInputStream decrypt = null;
        try {
            decrypt = new DecryptingInputStream(key, base);
        } catch (Exception e) {
            log.warn("error creating decryption stream", e);
		}
        return decrypt;
    }

    /**
     * Decorates the output stream with an AES encryptor.
     * 
     * @param key -
     *            the AES key
     * @param base -
     *            the output stream to decorate
     * @return a new stream that encrypts output with the given key, or null
     *         if it could not be created
     */
    public static OutputStream encryptStream(byte[] key, OutputStream base) {
        // Works the same way as decryptStream: any construction failure yields null, and the base
        // stream is not wrapped.
        EncryptingOutputStream encrypt = null;
        try {
            encrypt = new EncryptingOutputStream(key, base);
        } catch (Exception e) {
            log.warn("error creating encryption stream", e);
		}
        return encrypt;
		}

		}

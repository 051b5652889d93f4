/*
 * Maps a numeric stream type to a wrapping stream for the multiplexer. Type 32 compresses or
 * decompresses, 64 uses AES, and 96 and 97 use the CryptoStreams MAC streams with modes 1 and 2.
 * The encoding and decoding methods mirror each other. Both return null for an unknown type, for a
 * keyed type with a null key, or when CryptoStreams fails to build its stream, so callers must
 * handle null.
 */
package com.pelvitec.provisioning;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  This class extends the transport multiplexer to provide support for
 *  compressed and encrypted streams.
 */
public class TransportStreamFactory extends AbstractZ7TransportMultiplexer
{

    public TransportStreamFactory (DataOutputStream sout, DataInputStream sin, MultiplexerContext context)
    {
        super(sout, sin, context);
    }

    public TransportStreamFactory (DataOutputStream sout, DataInputStream sin, MultiplexerContext context,
                                   PacketParser parser)
    {
        // Passes a caller-supplied PacketParser to the base multiplexer instead of the one the
        // other constructor leaves to it.
        super(sout, sin, context,parser);
    }


    /**
     *  Override to provide encryption stream handling.
     *  Stream types: 32 compression, 64, 96 and 97 keyed streams.
     */
    @Override
    public OutputStream createEncodingStream (short streamType, byte[] key, OutputStream out)
    {
        OutputStream str = null;
        // Example: type 97 with a key yields createEncryptionStream(key, out, 2); the same call
        // with a null key skips the assignment and returns null.
        switch (streamType)
        {
            case 32:
                str = CompressionStreams.compressOutput(out);
                break;

            case 64:
                if (key != null)
                    str = AesStreamFactory.encryptStream(key, out);
                break;

            case 96:
                if (key != null)
                    str = CryptoStreams.createEncryptionStream(key, out, 1);
                break;

            case 97:
                if (key != null)
                    str = CryptoStreams.createEncryptionStream(key, out, 2);
                break;
        }
        return(str);
    }

    /**
     *  Override to provide decryption stream handling.
     */
    @Override
    public InputStream createDecodingStream (short streamType, byte[] key, InputStream is)
    {
        InputStream str = null;
        switch (streamType)
        {
            // Compression ignores the key, so type 32 works even when the key is null.
            case 32:
                str = CompressionStreams.decompressInput(is);
                break;

            case 64:
                if (key != null)
                    str = AesStreamFactory.decryptStream(key, is);
                break;

            case 96:
                if (key != null)
                    str = CryptoStreams.createDecryptionStream(key, is, 1);
                break;

            case 97:
                if (key != null)
                    str = CryptoStreams.createDecryptionStream(key, is, 2);
                break;

        }
        return(str);
    }
}

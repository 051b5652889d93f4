/*
 * Encodes strings as UTF-8 byte arrays, returning null for null input.
 */
package com.pelvitec.util.text;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class Utf8 {

    public static final Charset UTF8 = Charset.forName("UTF-8");
    
    public static byte[] toUtf8Bytes(String string) {
        if (string == null) return null;
        ByteBuffer bb = UTF8.encode(CharBuffer.wrap(string));
        // The encoded buffer's limit is its byte length, so the array has exactly the encoded
        // size.
        byte[] bytes = new byte[bb.limit()];
        bb.get(bytes);
        return bytes;
    }
    
}

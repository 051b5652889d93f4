package com.pelvitec.util.text;

import java.io.UnsupportedEncodingException;

public class Base64 {
    
    private Base64() { }
    
    public static byte[] decode(String str, int flags) {
        // Uses the platform default charset to get bytes.
        return decode(str.getBytes(), flags);
    }
    
    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }
        
    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        // Allocate space for the most data the input could represent.
        // (It could contain less if it contains whitespace, etc.)
        Base64Decoder decoder = new Base64Decoder(flags, new byte[len*3/4]);
        
        if (!decoder.process(input, offset, len, true)) {
            // Malformed input throws instead of returning partial data.
            throw new IllegalArgumentException("bad base-64");
        }
        
        // Maybe we got lucky and allocated exactly enough output space.
        if (decoder.outputLength == decoder.output.length) {
            return decoder.output;
        }

        // Need to shorten the array, so allocate a new one of the
        // right size and copy.
        byte[] temp = new byte[decoder.outputLength];
        // Input with whitespace or padding decodes to fewer bytes than allocated.
        System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength);
        return temp;
    }
    
    public static String encodeToString(byte[] input, int flags) {
        try {
            // The output contains only ASCII, so US-ASCII gives one char per byte.
            return new String(encode(input, flags), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is guaranteed to be available.
            throw new AssertionError(e);
        }
    }
    
    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        Base64Encoder encoder = new Base64Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;
        
        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.padded) {
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
                case 0: 
                    break;
                case 1: 
                    output_len += 2; 
                    break;
                case 2: 
                    output_len += 3; 
                    break;
            }
        }
            
        // Account for the newlines, if any (one per 57 input bytes).
        if (encoder.lineBreaks && len > 0) {
            output_len += (((len-1) / 57) + 1) * 
                    (encoder.crlf ? 2 : 1);
        }
        
        encoder.output = new byte[output_len];
        encoder.process(input, offset, len, true);

        // Checked only when assertions are enabled; the array is returned as sized either way.
        assert encoder.outputLength == output_len;
        return encoder.output;
    }
    

}

package com.pelvitec.Z7.common.encoding;

import android.util.Base64;

/**
 * Base64 without line breaks, over android.util.Base64.
 */
public class Base64Codec {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}

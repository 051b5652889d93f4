package com.pelvitec.util.text;

/**
 * Streaming base-64 encoder. Flags: 1 no padding, 2 no line breaks, 4 CRLF line ends, 8 URL-safe
 * alphabet. Lines hold 76 characters (57 input bytes).
 */
class Base64Encoder extends Coder {

    private static final byte[] STANDARD =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

    final boolean padded;
    final boolean lineBreaks;
    final boolean crlf;
    private final byte[] alphabet;
    private final byte[] tail = new byte[2];
    private int tailLength;
    private int lineGroups;

    Base64Encoder(int flags, byte[] output) {
        this.output = output;
        padded = (flags & 1) == 0;
        lineBreaks = (flags & 2) == 0;
        crlf = (flags & 4) != 0;
        alphabet = (flags & 8) == 0 ? STANDARD : URL_SAFE;
    }

    @Override
    public int getMaxOutputSize(int length) {
        return (length + tailLength) * 8 / 5 + 10;
    }

    @Override
    public boolean process(byte[] input, int offset, int length, boolean finish) {
        int op = 0;
        int end = offset + length;
        int p = offset;
        while (tailLength + (end - p) >= 3) {
            int[] b = new int[3];
            int k = 0;
            for (int i = 0; i < tailLength; i++) {
                b[k++] = tail[i];
            }
            while (k < 3) {
                b[k++] = input[p++];
            }
            tailLength = 0;
            int v = ((b[0] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[2] & 0xff);
            op = put(op, v, 4);
            if (lineBreaks && ++lineGroups == 19) {
                op = newline(op);
                lineGroups = 0;
            }
        }
        while (p < end) {
            tail[tailLength++] = input[p++];
        }
        if (finish) {
            if (tailLength > 0) {
                int v = (tail[0] & 0xff) << 16;
                if (tailLength == 2) {
                    v |= (tail[1] & 0xff) << 8;
                }
                op = put(op, v, tailLength + 1);
                if (padded) {
                    for (int i = tailLength; i < 3; i++) {
                        output[op++] = '=';
                    }
                }
                tailLength = 0;
                lineGroups++;
            }
            if (lineBreaks && lineGroups > 0) {
                op = newline(op);
                lineGroups = 0;
            }
        }
        outputLength = op;
        return true;
    }

    private int put(int op, int v, int count) {
        for (int i = 0; i < count; i++) {
            output[op++] = alphabet[(v >> (18 - 6 * i)) & 0x3f];
        }
        return op;
    }

    private int newline(int op) {
        if (crlf) {
            output[op++] = '\r';
        }
        output[op++] = '\n';
        return op;
    }
}

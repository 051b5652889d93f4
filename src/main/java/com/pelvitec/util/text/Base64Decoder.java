package com.pelvitec.util.text;

/**
 * Streaming base-64 decoder for both alphabets; whitespace is passed over and padding is
 * optional. process returns false on any other character or on data after the padding.
 */
class Base64Decoder extends Coder {

    private int value;
    private int count;
    private boolean ended;

    Base64Decoder(int flags, byte[] output) {
        this.output = output;
    }

    @Override
    public int getMaxOutputSize(int length) {
        return length * 3 / 4 + 10;
    }

    @Override
    public boolean process(byte[] input, int offset, int length, boolean finish) {
        int op = 0;
        for (int p = offset; p < offset + length; p++) {
            int c = input[p] & 0xff;
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            if (c == '=') {
                ended = true;
                continue;
            }
            int d = digit(c);
            if (d < 0 || ended) {
                return false;
            }
            value = (value << 6) | d;
            if (++count == 4) {
                output[op++] = (byte) (value >> 16);
                output[op++] = (byte) (value >> 8);
                output[op++] = (byte) value;
                count = 0;
                value = 0;
            }
        }
        if (finish) {
            if (count == 1) {
                return false;
            }
            if (count == 2) {
                output[op++] = (byte) (value >> 4);
            } else if (count == 3) {
                output[op++] = (byte) (value >> 10);
                output[op++] = (byte) (value >> 2);
            }
            count = 0;
            value = 0;
        }
        outputLength = op;
        return true;
    }

    private static int digit(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+' || c == '-') return 62;
        if (c == '/' || c == '_') return 63;
        return -1;
    }
}

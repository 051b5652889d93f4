package com.pelvitec.collection;

import java.util.Arrays;

/**
 * Byte helpers of the packet code (big-endian ints, as the framing has them) and the value
 * formatter of the maps' toString.
 */
public final class ByteUtil
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtil()
    {
    }

    public static int readInt(byte[] buf, int offset)
    {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
            | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    public static void writeInt(int value, byte[] buf, int offset)
    {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }

    public static boolean areEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    public static boolean arraysEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /** The bytes as lower-case hex digits; null stays null. */
    public static String encode(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Appends a map value: byte arrays as hex, other arrays element by element, maps nested. */
    public static void appendValue(Object value, StringBuffer sb)
    {
        if (value instanceof byte[])
        {
            sb.append("0x").append(encode((byte[]) value));
        }
        else if (value instanceof Object[])
        {
            Object[] a = (Object[]) value;
            sb.append('[');
            for (int i = 0; i < a.length; i++)
            {
                if (i != 0)
                {
                    sb.append(", ");
                }
                appendValue(a[i], sb);
            }
            sb.append(']');
        }
        else if (value instanceof int[])
        {
            sb.append(Arrays.toString((int[]) value));
        }
        else if (value instanceof short[])
        {
            sb.append(Arrays.toString((short[]) value));
        }
        else if (value instanceof long[])
        {
            sb.append(Arrays.toString((long[]) value));
        }
        else if (value instanceof String)
        {
            sb.append('"').append(value).append('"');
        }
        else
        {
            sb.append(value);
        }
    }
}

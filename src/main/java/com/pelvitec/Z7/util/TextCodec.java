/*
 * Static helpers for text conversion: integer parsing with a fallback value, two little-endian
 * bytes per char, reading a stream into a String, percent-encoding for URLs, and hex conversion.
 * The helpers share no state.
 */
package com.pelvitec.Z7.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TextCodec
{
	public static int parseIntSafe(final String value)
	{
		try
		{
			// Any parse failure, including null or non-numeric text, returns -1. The caller cannot
			// tell that result apart from parsed "-1".
			return Integer.parseInt(value);
		}
		catch (Exception ex)
		{
		}
		return -1;
	}

	/**
	 * The inverse of bytesToChars: each char as a little-endian 16-bit unit.
	 */
	public static byte[] toBytes(final String text)
	{
		byte[] bytes = new byte[text.length() * 2];
		for (int i = 0; i < text.length(); i++)
		{
			// Each char gives its low byte, then its high byte. For example, 'A' (0x41) gives
			// 0x41, 0x00.
			bytes[i * 2] = (byte) text.charAt(i);
			bytes[i * 2 + 1] = (byte) (text.charAt(i) >> 8);
		}
		return bytes;
	}

	public static String bytesToChars(final byte[] bytes)
	{
		// An odd trailing byte is dropped. The & 0xFF stops sign extension, so byte 0xFF adds 255,
		// not -1.
		char[] chrs = new char[bytes.length / 2];
		for (int i = 0; i < chrs.length; i++)
		{
			chrs[i] = (char) ((bytes[i * 2] & 0xFF) + ((bytes[i * 2 + 1] & 0xFF) << 8));
		}
		return new String(chrs);
	}

	public static String readStreamToString(final InputStream stream,
		String encoding) throws IOException
	{
		byte[] buffer = new byte[0];
		for (;;)
		{
			byte[] temp = new byte[1024];
			int read = stream.read(temp);
			if (read == -1) break;
			// The array is reallocated on every read to fit exactly the bytes received so far.
			// Each read returns at most 1024 bytes, and the loop ends when read returns -1.
			byte[] dest = new byte[buffer.length + read];
			System.arraycopy(buffer, 0, dest, 0, buffer.length);
			System.arraycopy(temp, 0, dest, buffer.length, read);
			buffer = dest;
		}
		try
		{
			// A null or empty encoding, or one the platform rejects, falls back to the default
			// charset.
			return (encoding != null && encoding.length() > 0) ? new String(buffer,
				encoding) : new String(buffer);
		}
		catch (UnsupportedEncodingException ex)
		{
			return new String(buffer);
		}
	}

	/** special % encoding for URL strings */
	private static String percentEncodeChar(char c)
	{
		// Letters, digits and - _ . ! ~ * ' ( ) pass through unchanged. Any other char becomes %
		// plus its lowercase hex code, padded to two digits, so a space gives "%20" and a newline
		// gives "%0a".
		if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') 
			&& (c < '0' || c > '9') && (c != '-') && (c != '_') && (c != '.')
			&& (c != '!') && (c != '~') && (c != '*') && (c != '\'') 
			&& (c != '(') && (c != ')'))
		{
			String s = Integer.toHexString((int) c);
			if (s.length() == 1) s = "0" + s;
			return "%" + s;
		}
		return new StringBuffer().append(c).toString();
	}

	public static String joinArray(Object[] array)
	{
		String s = Arrays.toString(array);
		// Arrays.toString gives "[a, b]", and cutting its first and last characters leaves "a, b".
		return s.substring(1, s.length() - 1);
	}

	public static String urlEncode(final String urlAddress)
	{
		char[] str = urlAddress.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length; i++)
			sb.append(percentEncodeChar(str[i]));
		return sb.toString();
	}

	public static byte[] hexToBytes(final String hex)
	{
		// Two hex digits make each byte, and an odd trailing digit is ignored. "FF" parses to 255,
		// which byteValue narrows to -1.
		int len = hex.length() / 2;
		byte[] out = new byte[len];
		for (int j = 0; j < len; j++)
		{
			Integer v = Integer.valueOf(hex.substring(j * 2, j * 2 + 2), 16);
			out[j] = v.byteValue();
		}
		return out;
	}

	public static String bytesToHex(final byte[] in)
	{
		if (in == null) return "";
		StringBuffer out = new StringBuffer(in.length * 2);
		for (int i = 0; i < in.length; i++)
			appendHexByte(out, in[i]);
		return out.toString();
	}

	private static void appendHexByte(StringBuffer string, byte b)
	{
		String hex_chars = "0123456789ABCDEF";
		// The & 0xf removes sign-extended bits, so byte -1 gives nibbles 15 and 15 and appends
		// "FF".
		int b1 = (b >> 4) & 0xf;
		int b2 = b & 0xf;
		string.append(hex_chars.charAt(b1)).append(hex_chars.charAt(b2));
	}
}

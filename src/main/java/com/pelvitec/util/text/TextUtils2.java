/*
 * Static text helpers: parsing a compact timestamp into a GMT calendar or milliseconds, UTF-8
 * conversion that passes null through, a UTF-8 lead-byte test, and conversion of line endings to
 * CRLF.
 */
package com.pelvitec.util.text;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TextUtils2 {

	public static final Charset UTF8 = Charset.forName("UTF-8");

	public static long parseMillis(String s) {
		return parseCalendar(s).getTimeInMillis();
	}

	public static GregorianCalendar parseCalendar(String s) {
		// Digits are read by position: year from 0 to 3, month from 4 to 5 (made 0-based), day
		// from 6 to 7, hours from 9 to 10, minutes from 11 to 12 and seconds from 13 to 14. Index
		// 8 is skipped, and shorter input throws.
		GregorianCalendar g = new GregorianCalendar(Integer
				.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1, Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(9, 11)), Integer.parseInt(s.substring(11, 13)),
				Integer.parseInt(s.substring(13, 15)));
		g.setTimeZone(TimeZone.getTimeZone("GMT"));
		return g;
	}

	public static byte[] encodeUtf8(String s) {

		if (s == null) {
			return null;
		} else {
			ByteBuffer b = UTF8.encode(CharBuffer.wrap(s));
			// The buffer's limit, not its capacity, is the encoded length, so only the bytes
			// actually written are copied.
			byte[] bytes = new byte[b.limit()];
			b.get(bytes);
			return bytes;
		}

	}

	public static String decodeUtf8(byte[] bytes) {

		if (bytes == null) {
			return null;
		} else {
			CharBuffer b = UTF8.decode(ByteBuffer.wrap(bytes));
			// Uses the decoded length, because the backing array can be longer than the text.
			return new String(b.array(), 0, b.length());
		}

	}

	public static boolean isLeadByte(byte b) {
		// True for any byte not of the form 10xxxxxx, which covers ASCII and the first byte of a
		// multi-byte sequence; continuation bytes give false.
		return (b & 0xC0) != 0x80;
	}

	public static String toCrlf(String s) {
		// Every CR is removed before LF is expanded, so existing CRLF pairs are not doubled:
		// a\r\nb becomes a\nb and then a\r\nb.
		return s.replace("\r", "").replace("\n", "\r\n");
	}
}

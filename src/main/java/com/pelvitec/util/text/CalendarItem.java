package com.pelvitec.util.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes base-64 from the source stream as it is read (MimeDecoder.decodeBase64). Characters
 * outside the alphabet, such as line breaks, are skipped; '=' ends the data.
 */
public class CalendarItem extends InputStream {

	private final InputStream source;
	private final int[] out = new int[3];
	private int outPos;
	private int outLen;
	private boolean ended;

	public CalendarItem(InputStream source) {
		this.source = source;
	}

	public int read() throws IOException {
		if (outPos == outLen) {
			fill();
			if (outPos == outLen) {
				return -1;
			}
		}
		return out[outPos++];
	}

	public void close() throws IOException {
		source.close();
	}

	// Reads up to four alphabet characters and turns them into up to three bytes.
	private void fill() throws IOException {
		outPos = 0;
		outLen = 0;
		if (ended) {
			return;
		}
		int bits = 0;
		int count = 0;
		while (count < 4) {
			int c = source.read();
			if (c == -1 || c == '=') {
				ended = true;
				break;
			}
			int v = valueOf(c);
			if (v < 0) {
				continue;
			}
			bits = (bits << 6) | v;
			count++;
		}
		// Two characters give one byte, three give two, four give three.
		if (count == 4) {
			out[0] = (bits >> 16) & 0xFF;
			out[1] = (bits >> 8) & 0xFF;
			out[2] = bits & 0xFF;
			outLen = 3;
		} else if (count == 3) {
			bits <<= 6;
			out[0] = (bits >> 16) & 0xFF;
			out[1] = (bits >> 8) & 0xFF;
			outLen = 2;
		} else if (count == 2) {
			bits <<= 12;
			out[0] = (bits >> 16) & 0xFF;
			outLen = 1;
		}
	}

	private static int valueOf(int c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 26;
		}
		if (c >= '0' && c <= '9') {
			return c - '0' + 52;
		}
		if (c == '+' || c == '-') {
			return 62;
		}
		if (c == '/' || c == '_') {
			return 63;
		}
		return -1;
	}
}

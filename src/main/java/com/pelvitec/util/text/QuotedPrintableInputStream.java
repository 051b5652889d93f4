/*
 * Decodes quoted-printable text from a source stream one byte at a time. fillPending pulls source
 * bytes into the pending queue and holds spaces and tabs until it sees what follows them. decode
 * runs a state machine over pending bytes into the output queue, which read drains. The state
 * survives between reads.
 */
package com.pelvitec.util.text;

import java.io.IOException;
import java.io.InputStream;

public class QuotedPrintableInputStream extends InputStream {

	private InputStream source;
	ByteQueue output = new ByteQueue();
	ByteQueue pending = new ByteQueue();
	/**
	 * 0 is plain text, 1 is after '=', 2 is after '=' and CR, and 3 is after '=' and one hex
	 * digit.
	 */
	private byte state = 0;

	public QuotedPrintableInputStream(InputStream source) {
		this.source = source;
	}

	public void close() throws IOException {
		source.close();
	}

	public int read() throws IOException {
		decode();
		int data;
		if (output.available() == 0) {
			data = -1;
		} else {
			data = output.read();
			// Masks negative bytes to 0..255, so a decoded 0xFF is not mistaken for the
			// end-of-stream value -1.
			if (data < 0) {
				data &= 0xFF;
			}
		}
		return data;
	}

	private void fillPending() throws IOException {
		if (pending.available() != 0) {
			return;
		}
		for (;;) {
			int b = source.read();
			switch (b) {
			// Spaces and tabs are queued and reading continues, so a whitespace run is kept only
			// when a byte other than a line break follows.
			case ' ':
			case '\t':
				pending.write((byte) b);
				break;
			case -1:
				// We've reached the end of stream. Throw away the extra chars
				// accumulated so far
				pending.reset();
				return;
			case 10:
			case 13:
				// Whitespace right before a CR or LF is dropped, and only the line-break byte is
				// kept.
				pending.reset();
				pending.write((byte) b);
				return;
			default:
				pending.write((byte) b);
				return;
			}
		}
	}

	private void decode() throws IOException {
		byte firstHex = 0;

		while (output.available() == 0) {
			if (pending.available() == 0) {
				fillPending();

				if (pending.available() == 0) {
					// The source is exhausted; a dangling = or = with one hex digit at the end of
					// input produces nothing.
					break;
				}
			}

			byte b = pending.read();

			switch (state) {
			case 0:
				if (b == '=') {
					state = 1;
				} else {
					output.write(b);
				}
				break;

			case 1:
				if (b == 13) {
					state = 2;
				} else if (((b >= '0') && (b <= '9'))
						|| ((b >= 'A') && (b <= 'F'))
						|| ((b >= 'a') && (b <= 'f'))) {
					firstHex = b;
					state = 3;
				} else if (b == '=') {
					output.write((byte) '=');
				} else {
					state = 0;
					output.write((byte) '=');
					output.write(b);
				}
				break;

			case 2:
				// =CR followed by LF is a soft line break and yields no bytes.
				if (b == 10) {
					state = 0;
				} else {
					state = 0;
					output.write((byte) '=');
					output.write((byte) 13);
					output.write(b);
				}
				break;

			case 3:
				if (((b >= '0') && (b <= '9')) || ((b >= 'A') && (b <= 'F'))
						|| ((b >= 'a') && (b <= 'f'))) {
					byte top = hexValue(firstHex);
					byte bot = hexValue(b);
					state = 0;
					// For =3D, top is 3 and bot is 13, giving 0x3D.
					output.write((byte) ((top << 4) | bot));
				} else {
					state = 0;
					output.write((byte) '=');
					output.write(firstHex);
					output.write(b);
				}
				break;

			default:
				state = 0;
				output.write(b);
			}

		}
	}

	private byte hexValue(byte hex) {
		if ((hex >= 48) && (hex <= 57)) {
			return (byte) (hex - 48);
		}
		if ((hex >= 65) && (hex <= 90)) {
			return (byte) (hex - 65 + 10);
		}
		if ((hex >= 97) && (hex <= 122)) {
			return (byte) (hex - 97 + 10);
		}

		throw new IllegalArgumentException(((char) hex)
				+ " is not a hexadecimal digit");
	}

}

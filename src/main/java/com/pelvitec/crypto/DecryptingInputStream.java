/*
 * Decrypts data in the format EncryptingOutputStream writes. It reads 16-byte AES/CBC blocks from
 * the wrapped stream, drops the first decrypted block, strips the trailing padding and serves the
 * plaintext through read. fillBuffer is the only method that pulls from the source. It keeps one
 * block of look-ahead in next, so it can tell which block is last and finish the cipher with
 * doFinal. Once the padding is removed, eof is set and every later read returns -1.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.TimeoutListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptingInputStream extends InputStream implements
		TimeoutListener {

	private final DataInputStream input;

	private final Cipher cipher;

	private byte[] block = new byte[16];
	private byte[] next = new byte[16];
	private boolean hasNext = false;
	/**
	 * Decrypted bytes not yet handed out are held between pos and limit.
	 */
	private byte[] plain = new byte[32];

	/**
	 * Stays true until the first fillBuffer call, which then skips the leading counter block.
	 */
	private boolean first = true;

	private int pos = 0;
	private int limit = 0;

	private boolean eof = false;

	public DecryptingInputStream(byte[] secret, InputStream input)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// A DataInputStream that is passed in is used as it is, and anything else is wrapped, so
		// readFully is always available.
		this.input = input instanceof DataInputStream ? (DataInputStream) input
				: new DataInputStream(input);
		cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"),
				new IvParameterSpec(EncryptionEngine.iv));
	}

	@Override
	public void onTimeout() throws IOException {
		if (input instanceof TimeoutListener) {
			((TimeoutListener) input).onTimeout();
		}
	}

	public int available() {
		int a = limit - pos;
		// Reports 1 when the buffer is empty but eof has not been reached, so callers see that
		// more may follow without a read being made here.
		return a == 0 && !eof ? 1 : a;
	}

	public int read() throws IOException {

		if (pos == limit) {
			if (eof) {
				return -1;
			}
			fillBuffer();
			if (pos == limit) {
				return -1;
			}
		}
		return plain[pos++] & 0xff;
	}

	/**
	 * Returns at most what is left of the current decrypted bytes and refills only when they are
	 * used up, so one call never spans two fills.
	 */
	public int read(byte[] out, int outPos, int len) throws IOException {

		if (pos == limit) {
			if (eof) {
				return -1;
			}
			fillBuffer();
		}
		len = Math.min(len, limit - pos);
		System.arraycopy(plain, pos, out, outPos, len);
		pos += len;
		return len;
	}

	public void close() throws IOException {
		input.close();
	}

	private void fillBuffer() throws IOException {

		pos = 0;
		limit = 0;

		// the first decrypted block is the counter block and is skipped
		if (first) {
			first = false;
			pos = 16;
		}

		boolean lastBlock = false;

		while (limit == 0) {

			if (hasNext) {
				byte[] t = block;
				block = next;
				next = t;
			} else {
				try {
					// Running short of a whole block while no look-ahead is held means the stream
					// ended without its padded last block.
					input.readFully(block);
				} catch (EOFException e) {
					throw new IOException("missing padding");
				}
			}

			try {
				input.readFully(next);
				hasNext = true;
			} catch (EOFException e) {
				hasNext = false;
			}
			// With no following block this one is the last, so doFinal is used and the padding
			// check below runs.
			lastBlock = !hasNext;

			try {
				if (lastBlock) {
					limit += cipher.doFinal(block, 0, block.length, plain,
							limit);
				} else {
					limit += cipher.update(block, 0, block.length, plain, limit);
				}
			} catch (Exception e) {
				throw new IOException("failed to decrypt: " + e.getMessage());
			}

			// When the skipped counter block was the only output, pos and limit are both 16. Both
			// are reset so the loop reads another block instead of returning an empty buffer.
			if (pos > 0 && limit - pos == 0) {
				pos = 0;
				limit = 0;
			}

		}

		if (lastBlock) {
			// The final plaintext byte gives the pad length. For example, limit 16 ending in 4 has
			// bytes 13 to 15 compared with 4, and limit drops to 12.
			byte padLen = plain[limit - 1];
			if (padLen < 0 || padLen > 16) {
				throw new IOException("bad padlen");
			}
			for (int n = limit - padLen + 1; n < limit; n++) {
				if (plain[n] != padLen) {
					throw new IOException("bad padding");
				}
			}
			limit -= padLen;
			eof = true;
		}

	}
}

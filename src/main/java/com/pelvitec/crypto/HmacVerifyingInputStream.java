package com.pelvitec.crypto;

import com.pelvitec.provisioning.TimeoutListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

/**
 * Reader of codecs 96 and 97: the data beneath ends with the HMAC (MD5 for op mode 1, SHA1 for 2)
 * of what precedes it, truncated to 16 bytes, as MacOutputStream writes it. The data is read to
 * its end and checked before the first byte is handed out; a wrong trailer is an IOException.
 */
public class HmacVerifyingInputStream extends InputStream implements TimeoutListener {

	private final InputStream in;

	private final Mac mac;

	private byte[] data;

	private int pos;

	public HmacVerifyingInputStream(byte[] secret, InputStream input, int hashAlgorithm) {
		in = input;
		mac = MacOutputStream.createMac(secret, hashAlgorithm);
	}

	private void verify() throws IOException {
		if (data != null) {
			return;
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf)) > 0) {
			all.write(buf, 0, n);
		}
		byte[] bytes = all.toByteArray();
		if (bytes.length < 16) {
			throw new IOException("missing hmac");
		}
		int len = bytes.length - 16;
		mac.update(bytes, 0, len);
		byte[] expected = EncryptionEngine.truncateTo16(mac.doFinal());
		byte[] trailer = new byte[16];
		System.arraycopy(bytes, len, trailer, 0, 16);
		if (!MessageDigest.isEqual(expected, trailer)) {
			throw new IOException("hmac mismatch");
		}
		data = new byte[len];
		System.arraycopy(bytes, 0, data, 0, len);
	}

	public int available() throws IOException {
		verify();
		return data.length - pos;
	}

	public int read() throws IOException {
		verify();
		return pos < data.length ? data[pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		verify();
		if (pos >= data.length) {
			return -1;
		}
		len = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, len);
		pos += len;
		return len;
	}

	public void close() throws IOException {
		in.close();
	}

	@Override
	public void onTimeout() throws IOException {
		if (in instanceof TimeoutListener) {
			((TimeoutListener) in).onTimeout();
		}
	}

}

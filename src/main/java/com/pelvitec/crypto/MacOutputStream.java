/*
 * Passes written bytes straight to the wrapped stream while feeding them to an HMAC. On onTimeout
 * it appends the tag, cut to at most 16 bytes, then flushes and forwards the timeout. The key and
 * hash choice are fixed at construction through createMac.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.TimeoutListener;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacOutputStream extends OutputStream implements TimeoutListener {

	private OutputStream out;

	private Mac mac;

	public MacOutputStream(byte[] secret, OutputStream output, int hashAlgorithm) {

		out = output;

		mac = createMac(secret, hashAlgorithm);

	}

	public static Mac createMac(byte[] secret, int hashAlgorithm) {

		try {

			String algorithm;
			// 1 selects HmacMD5 and 2 selects HmacSHA1, with the key tagged by the bare hash name.
			// Any other value throws, and sneakyThrow rethrows it unchanged, so callers receive it
			// even though createMac declares no exceptions.
			switch (hashAlgorithm) {
			case 1:
				algorithm = "MD5";
				break;
			case 2:
				algorithm = "SHA1";
				break;
			default:
				throw new Exception("unknown hash algorithm");
			}

			Mac mac;
			try {
				mac = Mac.getInstance("Hmac" + algorithm);
			} catch (NoSuchAlgorithmException ex1) {
				// second attempt after a failed lookup
				mac = Mac.getInstance("Hmac" + algorithm);
			}

			mac.init(new SecretKeySpec(secret, algorithm));

			return mac;

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	public void write(int b) throws IOException {
		mac.update((byte) b);
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		mac.update(b, off, len);
		out.write(b, off, len);
	}

	public void close() throws IOException {
		out.close();
	}

	@Override
	public void onTimeout() throws IOException {

		// SHA1 output is 20 bytes and is cut to its first 16, while MD5 output is 16 bytes and
		// goes out unchanged. doFinal also resets the Mac, so the next message reuses the same
		// key.
		byte[] hash = EncryptionEngine.truncateTo16(mac.doFinal());

		out.write(hash);
		out.flush();

		if (out instanceof TimeoutListener) {
			((TimeoutListener) out).onTimeout();
		}

	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

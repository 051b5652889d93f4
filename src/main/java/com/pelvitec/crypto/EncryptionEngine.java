/*
 * Seals and opens single byte-array messages with AES/CBC and a truncated HmacMD5 tag. It also
 * keeps the static IV and counter that the stream classes use. encrypt lays out a counter block,
 * the tag, the data and padding, then encrypts it all. decrypt reverses this and returns null on
 * any layout or tag mismatch. Mac and Cipher objects are held per thread, and after a failure the
 * current thread's instance is replaced from the provider recorded at construction.
 */
package com.pelvitec.crypto;

import app.logging.AppLogger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptionEngine {

	private static final AppLogger LOG = AppLogger
			.getLoggerFor(EncryptionEngine.class);

	/**
	 * Used for every cipher init in this class and in the two stream classes.
	 */
	public static byte[] iv = new byte[16];
	static {
		for (int i = 0; i < 16; i++) {
			iv[i] = 0;
		}
	}

	/**
	 * Filled with random bytes once per class load and advanced by writeCounter. It is static, so
	 * all engines and streams share it.
	 */
	private static byte[] counter = new byte[16];
	static {
		Crypto.RANDOM.nextBytes(counter);
	}

	/**
	 * MacHolder and CipherHolder give each thread its own instance, and the constructor sets the
	 * creating thread's instance directly.
	 */
	private ThreadLocal hmacHolder = new MacHolder(this);

	private ThreadLocal cipherHolder = new CipherHolder(this);

	private KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

	private Provider hmacProvider;
	private Provider cipherProvider;

	EncryptionEngine() throws NoSuchAlgorithmException, NoSuchPaddingException {

		keyGenerator.init(Crypto.RANDOM);

		hmacHolder.set(Mac.getInstance("HmacMD5"));
		// The provider that served this thread is recorded so resetMac and resetCipher ask the
		// same provider.
		hmacProvider = ((Mac) hmacHolder.get()).getProvider();

		cipherHolder.set(Cipher.getInstance("AES/CBC/NoPadding"));
		cipherProvider = ((Cipher) cipherHolder.get()).getProvider();

	}

	public static void writeCounter(byte[] array, int offset) {
		// The increment is little-endian: byte 0 is raised, and the carry moves on only while a
		// byte wraps to 0, so ff ff 03 becomes 00 00 04. The new value is then copied out.
		for (int n = 0; n < 16; n++) {
			counter[n] += 1;
			if (counter[n] != 0) {
				break;
			}
		}
		System.arraycopy(counter, 0, array, offset, 16);
	}

	public static byte[] truncateTo16(byte[] array) {

		// Arrays of 16 bytes or fewer, and null, are returned as given rather than copied, so a
		// 16-byte HmacMD5 result passes through unchanged.
		if (array != null && array.length > 16) {
			byte[] _16 = new byte[16];
			System.arraycopy(array, 0, _16, 0, 16);
			return _16;
		} else {
			return array;
		}

	}

	private byte[] hmac(byte[] key, byte[] data) throws InvalidKeyException {

		SecretKeySpec k = new SecretKeySpec(key, "MD5");

		// On failure this thread's Mac is replaced before rethrowing, so the next call starts with
		// a new instance.
		try {
			((Mac) hmacHolder.get()).init(k);
			return ((Mac) hmacHolder.get()).doFinal(data);
		} catch (Exception e) {
			resetMac();
			throw e;
		}

	}

	private byte[] hmacTruncated(byte[] key, byte[] data)
			throws InvalidKeyException {
		return truncateTo16(hmac(key, data));
	}

	byte[] encrypt(byte[] key, byte[] plain)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		byte[] hmac = hmacTruncated(key, plain);

		SecretKeySpec k = new SecretKeySpec(key, "AES");

		IvParameterSpec iv2 = new IvParameterSpec(iv);

		// The pad length is always 1 to 16. A 20-byte plain gives 12, and a 32-byte plain gives a
		// full block of 16, so the total is a multiple of 16 as NoPadding requires.
		int padLen = 16 - plain.length % 16;

		// layout: counter block, truncated hmac, data, padding
		byte[] chunk = new byte[16 + 16 + plain.length + padLen];

		writeCounter(chunk, 0);
		System.arraycopy(hmac, 0, chunk, 16, 16);
		System.arraycopy(plain, 0, chunk, 16 + 16, plain.length);
		for (int n = chunk.length - padLen; n < chunk.length; n++) {
			chunk[n] = (byte) padLen;
		}

		try {

			((Cipher) cipherHolder.get()).init(Cipher.ENCRYPT_MODE, k, iv2);
			return ((Cipher) cipherHolder.get()).doFinal(chunk);

		} catch (Exception e) {
			resetCipher();
			throw e;
		}

	}

	byte[] decrypt(byte[] key, byte[] cipher)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		SecretKeySpec k = new SecretKeySpec(key, "AES");

		IvParameterSpec iv2 = new IvParameterSpec(iv);

		byte[] plain;
		int plainLen;

		try {
			((Cipher) cipherHolder.get()).init(Cipher.DECRYPT_MODE, k, iv2);
			plain = ((Cipher) cipherHolder.get()).doFinal(cipher);
			plainLen = plain.length;
		} catch (Exception e) {
			resetCipher();
			throw e;
		}

		// The counter block and the tag take 32 bytes, so shorter output cannot hold a message.
		if (plainLen < 32) {
			return null;
		}
		byte padLen = plain[plain.length - 1];
		// A pad byte outside 0 to 16, or one longer than what follows the header, gives null
		// instead of an exception.
		if (padLen < 0 || padLen > 16 || plainLen < 32 + padLen) {
			return null;
		}

		// The data sits between the 32-byte header and the padding. For example, 64 bytes with pad
		// 12 give 20 data bytes starting at offset 32.
		byte[] data = new byte[plainLen - 16 - 16 - padLen];
		System.arraycopy(plain, 32, data, 0, data.length);
		byte[] hmac1 = hmacTruncated(key, data);

		byte[] hmac2 = hmac1;

		// The recomputed tag is compared byte by byte with plain bytes 16 to 31, and the first
		// difference returns null.
		for (int n = 0, i = 16; n < hmac2.length; n++, i++) {
			if (hmac2[n] != plain[i]) {
				return null;
			}
		}

		return data;
	}

	/**
	 * Installs a new HmacMD5 for the current thread only. If that fails, the error is logged and
	 * the old instance stays.
	 */
	void resetMac() {
		try {
			hmacHolder.set(Mac.getInstance("HmacMD5",
					(java.security.Provider) hmacProvider));
		} catch (Exception e) {
			LOG.fatal("failed to instantiate mac", e);
		}
	}

	void resetCipher() {
		try {
			cipherHolder.set(Cipher.getInstance("AES/CBC/NoPadding",
					(java.security.Provider) cipherProvider));
		} catch (Exception e) {
			LOG.fatal("failed to instantiate cbc cipher", e);
		}
	}

}

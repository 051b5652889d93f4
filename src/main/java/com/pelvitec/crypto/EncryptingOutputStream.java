/*
 * Encrypts written bytes with AES/CBC under EncryptionEngine's shared IV. Bytes are collected in a
 * 16-byte buffer, and each full block goes to the wrapped stream. An encrypted counter block taken
 * from EncryptionEngine.writeCounter is sent before the first block. Only onTimeout pads and
 * finishes the cipher, so it must be called to end a message. close only closes the wrapped
 * stream.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.TimeoutListener;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptingOutputStream extends OutputStream implements TimeoutListener {

	private final OutputStream out;
	
	private final Cipher cipher;
	
	private final byte[] buffer = new byte[16];
	private int count = 0;
	
	private boolean first = true;
	
	public EncryptingOutputStream(byte[] secret, OutputStream out) 
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		this.out = out;
		cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(EncryptionEngine.iv));
	}

	public void write(int b) throws IOException {
		buffer[count++] = (byte) (b & 0xff);
		if (count == buffer.length) {
			flushBlock(false);
		}
	}
	
	public void write(byte[] in, int pos, int len) throws IOException {
		while (len > 0) {
			int copy = Math.min(len, buffer.length - count);
			System.arraycopy(in, pos, buffer, count, copy);
			count += copy;
			pos += copy;
			len -= copy;
			if (count == buffer.length) {
				flushBlock(false);
			}
		}
	}
	
	public void close() throws IOException {
		out.close();
	}
	
	@Override
	public void onTimeout() throws IOException {
		
		// pad
		
		int padLen = buffer.length - count;
		// The pad length is the free space left in the buffer, from 1 to 16. With 5 bytes
		// buffered, 11 bytes of value 11 are added. With an empty buffer a whole block of 16s is
		// added, so the reader always finds padding.
		while (count < buffer.length) {
			buffer[count++] = (byte) padLen;
		}
		
		// flush last block
		
		flushBlock(true);
		out.flush();
		
		if (out instanceof TimeoutListener) {
			((TimeoutListener) out).onTimeout();
		}
		
	}

	private void flushBlock(boolean last) throws IOException {
		
		try {
			
			if (first) {
				first = false;
				byte[] ctr = new byte[16];
				EncryptionEngine.writeCounter(ctr, 0);
				// The counter block is encrypted in place and written ahead of any data, and the
				// reader discards it.
				cipher.update(ctr, 0, 16, ctr);
				out.write(ctr);
			}
			
			if (last) {
				cipher.doFinal(buffer, 0, buffer.length, buffer);
			} else {			
				cipher.update(buffer, 0, buffer.length, buffer);
			}
	
			out.write(buffer);
			
			count = 0;
			
		} catch (Exception xx) {
			throw new IOException("failed to encrypt: " + xx.getMessage());
		}
		
	}
	
}

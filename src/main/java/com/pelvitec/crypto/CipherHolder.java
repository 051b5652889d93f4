package com.pelvitec.crypto;

import javax.crypto.Cipher;

/**
 * One AES-CBC cipher per thread for EncryptionEngine, as MacHolder keeps its MAC.
 */
class CipherHolder extends ThreadLocal {

	final EncryptionEngine engine;

	CipherHolder(EncryptionEngine engine) {
		this.engine = engine;
	}

	public Object initialValue() {
		Cipher result = null;
		try {
			result = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception e) {

		}
		return result;
	}

}

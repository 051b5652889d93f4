/*
 * Supplies each thread's first HmacMD5 instance for EncryptionEngine, and a thread gets null if
 * the lookup fails.
 */
package com.pelvitec.crypto;

import javax.crypto.Mac;

class MacHolder extends ThreadLocal {

	final EncryptionEngine engine;

	MacHolder(EncryptionEngine engine) {
		this.engine = engine;
	}

	public Object initialValue() {
		Mac result = null;
		try {
			result = Mac.getInstance("HmacMD5");
		} catch (Exception e) {

		}
		return result;
	}

}

/*
 * Map holding one retry count under RETRIES, with getRetries giving 0 when it is absent.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

public class Retries extends IntArrayMap {

	public Retries() { }

	public Retries(IntArrayMap z) {
		super(z);
	}

	public int getRetries() {
		return getInt(ResultCodes.RETRIES, 0);
	}

	public void setRetries(int retries) {
		put(ResultCodes.RETRIES, new Integer(retries));
	}

}

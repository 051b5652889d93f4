/*
 * Map holding only an ALIAS string, which this class can set but not read back.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

public class Alias extends IntArrayMap {

	public Alias() { }

	public Alias(IntArrayMap z) {
		super(z);
	}

	public void setAlias(String alias) {
		put(ResultCodes.ALIAS, alias);
	}

}

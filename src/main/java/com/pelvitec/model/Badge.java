/*
 * Typed view over an IntArrayMap: a count and an Address read by ResultCodes key. hasAddress tests
 * whether the key exists rather than checking the value.
 */
package com.pelvitec.model;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;

public class Badge extends IntArrayMap {

	public Badge() { }
	
	public Badge(IntArrayMap map) {
		super(map);
	}

	public Integer getCount() {
		return (Integer) get2(ResultCodes.COUNT);
	}
	
	public Address getAddress() {
		return (Address) get2(ResultCodes.ADDRESS);
	}
	
	public boolean hasAddress() {
		return containsKey(ResultCodes.ADDRESS);
	}

}

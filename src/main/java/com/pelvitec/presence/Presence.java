/*
 * Base map type for presence records. The address is stored under PRESENCE_ADDRESS and read back
 * with getQuad. The error accessors only forward to the address ones, so setting an error replaces
 * the address, and hasError is true whenever any address is set.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;

public class Presence extends IntArrayMap {

	public Presence() {
	}

	public Presence(IntArrayMap z) {
		super(z);
	}

	// The names the callers use for the error object below.

	public Address getError() {
		return getAddress();
	}

	public void setError(Address error) {
		setAddress(error);
	}

	public boolean hasError() {
		return hasAddress();
	}

	public Address getAddress() {
		return getQuad(ResultCodes.PRESENCE_ADDRESS);
	}

	public void setAddress(Address address) {
		put(ResultCodes.PRESENCE_ADDRESS, address);
	}

	public boolean hasAddress() {
		return containsKey(ResultCodes.PRESENCE_ADDRESS);
	}
	
}

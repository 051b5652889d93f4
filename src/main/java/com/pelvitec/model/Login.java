/*
 * Typed view over an IntArrayMap with a token and an Address. getToken reads the NICKNAME key, and
 * hasAddress tests whether the ADDRESS key exists.
 */
package com.pelvitec.model;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;

public class Login extends IntArrayMap {
	
	public Login() { }
	
	public Login(IntArrayMap map) {
		super(map);
	}
	
	public String getToken() {
		return (String) get2(ResultCodes.NICKNAME);
	}
	
	public Address getAddress() {
		return (Address) get2(ResultCodes.ADDRESS);
	}
	
	public boolean hasAddress() {
		return containsKey(ResultCodes.ADDRESS);
	}
	
}

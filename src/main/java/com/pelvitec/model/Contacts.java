/*
 * Typed view over an IntArrayMap holding a member list and an owner Address. The owner is read
 * from the same ADDRESS key that Badge and Login use.
 */
package com.pelvitec.model;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;

import java.util.List;

public class Contacts extends IntArrayMap {
	
	public Contacts() { }
	
	public Contacts(IntArrayMap map) {
		super(map);
	}
	
	public List getMembers() {
		return getList(ResultCodes.MEMBERS);
	}
	
	public Address getOwner() {
		return (Address) get2(ResultCodes.ADDRESS);
	}
	
}

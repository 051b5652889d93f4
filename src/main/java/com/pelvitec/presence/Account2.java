/*
 * Typed accessors over an IntArrayMap for an account record, keyed by ResultCodes. Several fields
 * share keys with Chat: the name is under ALIAS, age under SEQUENCE, phone under BODY and the
 * creation date under DATE. Int and boolean getters return 0 or false when a field is absent, so
 * the has methods are the only way to tell a field is unset.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.ArrayMap;
import com.pelvitec.collection.IntArrayMap;

import java.util.Date;
import java.util.List;

public class Account2 extends IntArrayMap {

	public Account2() { }

	public Account2(IntArrayMap z) {
		super(z);
	}

	public String getName() {
		return getString(ResultCodes.ALIAS);
	}

	public void setName(String name) {
		put(ResultCodes.ALIAS, name);
	}

	public boolean hasName() {
		return containsKey(ResultCodes.ALIAS);
	}

	public String getEmail() {
		return getString(ResultCodes.ACCOUNT_EMAIL);
	}

	public void setEmail(String email) {
		put(ResultCodes.ACCOUNT_EMAIL, email);
	}

	public Date getCreated() {
		// Cast straight from get2, so a value of another type under DATE fails here with a
		// ClassCastException.
		return (Date) get2(ResultCodes.DATE);
	}

	public void setCreated(Date created) {
		put(ResultCodes.DATE, created);
	}

	public boolean hasCreated() {
		return containsKey(ResultCodes.DATE);
	}
	
	public int getAge() {
		return getInt(ResultCodes.SEQUENCE, 0);
	}
	
	public void setAge(int age) {
		put(ResultCodes.SEQUENCE, new Integer(age));
	}
	
	public boolean hasAge() {
		return containsKey(ResultCodes.SEQUENCE);
	}
	
	public String getPhone() {
		return getString(ResultCodes.BODY);
	}
	
	public void setPhone(String phone) {
		put(ResultCodes.BODY, phone);
	}
	
	public int getRank() {
		return getInt(ResultCodes.RANK, 0);
	}
	
	public void setRank(int rank) {
		put(ResultCodes.RANK, new Integer(rank));
	}
	
	public boolean hasRank() {
		return containsKey(ResultCodes.RANK);
	}
	
	public int getScore() {
		return getInt(ResultCodes.SCORE, 0);
	}
	
	public void setScore(int score) {
		put(ResultCodes.SCORE, new Integer(score));
	}
	
	public boolean hasScore() {
		return containsKey(ResultCodes.SCORE);
	}
	
	public List getTags() {
		// Also cast straight from get2, so a non-List value fails here rather than in getList.
		return (List) get2(ResultCodes.ACCOUNT_TAGS);
	}
	
	public void setTags(List tags) {
		put(ResultCodes.ACCOUNT_TAGS, tags);
	}
	
	public boolean hasTags() {
		return containsKey(ResultCodes.ACCOUNT_TAGS);
	}
	
	public boolean isActive() {
		return getBoolean(ResultCodes.ACTIVE, false);
	}
	
	public void setActive(boolean active) {
		put(ResultCodes.ACTIVE, new Boolean(active));
	}
	
	public void setAttachment(ArrayMap map) {
		put(ResultCodes.ATTACHMENT, map);
	}
	
	public ArrayMap getAttachment() {
		return getMap(ResultCodes.ATTACHMENT);
	}
	
	public boolean hasAttachment() {
		return containsKey(ResultCodes.ATTACHMENT);
	}
	
	/**
	 * Read-only here, because no setter for FOOTER is defined in this class.
	 */
	public String getFooter() {
		return getString(ResultCodes.FOOTER);
	}
	
	public boolean hasFooter() {
		return containsKey(ResultCodes.FOOTER);
	}

}

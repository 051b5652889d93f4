/*
 * Holds a sync key that starts as INITIAL_KEY; keyOf gives that same initial key for a null
 * holder.
 */
package com.pelvitec.eas.model;

public class SyncKeyHolder{
	/**
	 * Not final, so reassigning it changes both what new holders start with and what isInitialKey
	 * compares against.
	 */
	public static String INITIAL_KEY = "0";
	protected String key;

	public SyncKeyHolder() {
		setKey(INITIAL_KEY);
	}

	public static String keyOf(SyncKeyHolder holder) {
		return holder!=null?holder.getKey():INITIAL_KEY;
	}

	public String getKey() {
		return key;
	}

	public boolean isInitialKey() {
		return INITIAL_KEY.equals(getKey());
	}

	public void setKey(String syncKey) {
		this.key = syncKey;
	}
}

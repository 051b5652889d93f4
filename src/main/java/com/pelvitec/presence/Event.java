/*
 * Typed view over an IntArrayMap with a title, location and date. removeField exposes remove so
 * callers can drop any key and receive whatever remove returns.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

import java.util.Date;

public class Event extends IntArrayMap {

	public Event() { }
	
	public Event(IntArrayMap presence) {
		super(presence);
	}

	public Object removeField(int key) {
		return remove(key);
	}

	public String getTitle() {
		return getString(ResultCodes.TITLE);
	}

	public void setDate(Date date) {
		put(ResultCodes.DATE, date);
	}

	public boolean hasDate() {
		return containsKey(ResultCodes.DATE);
	}

	public String getLocation() {
		return getString(ResultCodes.LOCATION);
	}

}

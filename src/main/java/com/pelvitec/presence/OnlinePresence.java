/*
 * Presence subclass that adds only a copy constructor from an IntArrayMap and no fields of its
 * own.
 */
package com.pelvitec.presence;

import com.pelvitec.collection.IntArrayMap;

public class OnlinePresence extends Presence {

	public OnlinePresence() {
	}

	public OnlinePresence(IntArrayMap z) {
		super(z);
	}
	
}

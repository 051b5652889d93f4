/*
 * Map with an enabled flag, which reads as false when absent, and an items list. setEnabled stores
 * a boxed Boolean, and getItems casts get2 straight to List.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

import java.util.List;

public class Options extends IntArrayMap {

	public Options() {
		
	}
	
	public Options(IntArrayMap z) {
		super(z);
	}
	
	public boolean isEnabled() {
		return getBoolean(ResultCodes.OPTIONS_ENABLED, false);
	}
	
	public void setEnabled(boolean enabled) {
		put(ResultCodes.OPTIONS_ENABLED, new Boolean(enabled));
	}
	
	public List getItems() {
		return (List) get2(ResultCodes.ITEMS);
	}
	
	public void setItems(List items) {
		put(ResultCodes.ITEMS, items);
	}

}

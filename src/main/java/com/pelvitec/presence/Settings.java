/*
 * Write-only map holding a mode number and an enabled flag, both stored boxed. setStateReset
 * writes the same ENABLED key as setEnabled, so whichever is called last wins.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

public class Settings extends IntArrayMap {

	public Settings() {
		
	}
	
	public Settings(IntArrayMap z) {
		super(z);
	}
	
	public void setMode(int mode) {
		put(ResultCodes.MODE, new Integer(mode));
	}
	
	public void setEnabled(boolean enabled) {
		put(ResultCodes.ENABLED, new Boolean(enabled));
	}

	/** The name the IM service uses for setEnabled: the server drops the old gateway session. */
	public void setStateReset(boolean reset) {
		setEnabled(reset);
	}
	
}

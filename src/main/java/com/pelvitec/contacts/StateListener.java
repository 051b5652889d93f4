/*
 * Callbacks that report a numeric state and an error flag, with or without error text.
 */
package com.pelvitec.contacts;

public interface StateListener {

	void onStateChanged(int state, boolean hasError);
	
	void onStateChangedDetail(int state, boolean hasError, String errorText);
}

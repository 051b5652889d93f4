/*
 * Result holder pairing an integer code with either a text message or an item list; the
 * no-argument form uses code -1 and no message.
 */
package com.pelvitec.Z7.logging;

import java.util.ArrayList;

public class IpcResponse {

	private int code;
	private String message;
	/**
	 * Set only by the list constructor, so it stays null for the other two forms.
	 */
	private ArrayList items;

	public IpcResponse () {
		this.code = -1;
		this.message = null;
	}
	
	public IpcResponse (int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public IpcResponse (int code, ArrayList contacts) {
		this.code = code;
		this.items = contacts;
	}
	
	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
	
	public ArrayList getItems() {
		return items;
	}
}

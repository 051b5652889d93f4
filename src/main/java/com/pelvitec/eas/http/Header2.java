package com.pelvitec.eas.http;

/**
 * One HTTP header of an ActiveSync request or response.
 */
public class Header2 {

	private final String name;
	private final String value;

	public Header2(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}

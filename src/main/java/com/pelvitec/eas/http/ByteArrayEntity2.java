/*
 * A request entity that wraps a byte array and returns it as its content object.
 */
package com.pelvitec.eas.http;

public class ByteArrayEntity2 implements RequestEntity {

	private byte[] data;
	
	public ByteArrayEntity2(byte[] data) {
		this.data = data;
	}
	
	public Object getContent() {
		return data;
	}

	public long getLength() {
		return 0;
	}

}

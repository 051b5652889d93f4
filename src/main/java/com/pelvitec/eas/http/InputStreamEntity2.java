/*
 * A request entity over an input stream with a length given by the caller; EasHttpUtils passes -1
 * when the length is unknown.
 */
package com.pelvitec.eas.http;

import java.io.InputStream;

public class InputStreamEntity2 implements RequestEntity {

	private InputStream stream;
	private long length;

	public InputStreamEntity2(InputStream stream, long length) {
		this.stream = stream;
		this.length = length;
	}

	public Object getContent() {
		return stream;
	}

	public long getLength() {
		return length;
	}

}

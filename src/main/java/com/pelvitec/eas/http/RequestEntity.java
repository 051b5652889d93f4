/*
 * A request body given as a content object plus a length.
 */
package com.pelvitec.eas.http;

public interface RequestEntity {

	public Object getContent();

	public long getLength();

}

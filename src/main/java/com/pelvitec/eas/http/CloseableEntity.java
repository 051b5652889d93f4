/*
 * A request entity that can also be closed; EasResponse holds one as its body.
 */
package com.pelvitec.eas.http;

public interface CloseableEntity extends RequestEntity {

	public void close();

}

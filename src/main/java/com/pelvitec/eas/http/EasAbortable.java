/*
 * Work that can be aborted; EasRequest implements it and passes aborts on.
 */
package com.pelvitec.eas.http;

public interface EasAbortable {
	public void abort();
}

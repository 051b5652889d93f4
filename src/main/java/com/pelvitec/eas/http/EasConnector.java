/*
 * Executes a request and returns its response, with an optional timeout.
 */
package com.pelvitec.eas.http;

public interface EasConnector {

	public EasResponse execute(EasRequest request);

	public EasResponse execute(EasRequest request, int timeout);

}

package com.pelvitec.eas.http;

/**
 * Sends a request and returns the response, with an optional timeout.
 */
public interface EasConnector {

	public EasResponse send(EasRequest request);

	public EasResponse send(EasRequest request, int timeout);

}

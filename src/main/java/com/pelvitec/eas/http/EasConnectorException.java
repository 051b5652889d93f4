/*
 * An EasException for connector failures. Its three constructors mirror EasException's
 * code-plus-message, code-message-cause and code-plus-cause forms.
 */
package com.pelvitec.eas.http;

import com.pelvitec.eas.EasException;

public class EasConnectorException extends EasException {

	public EasConnectorException(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public EasConnectorException(int errorCode, String errorMessage, Throwable t) {
		super(errorCode, errorMessage, t);
	}

	public EasConnectorException(int errorCode, Throwable t) {
		super(errorCode, t);
	}

	public String getExceptionName() {
		return "EasConnectorException";
	}
}

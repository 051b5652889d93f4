/*
 * An EasException whose error code is always 12; the given sync code is stored in its own field.
 */
package com.pelvitec.eas;

public class EasSyncException extends EasException {

	private int syncCode;

	public EasSyncException(int syncCode, String errorMessage) {
		super(12, errorMessage);
		this.syncCode = syncCode;
	}

	public String getExceptionName() {
		return "EasSyncException";
	}

}

/*
 * Callback pair through which ConnectionValidationState allows or blocks connection setup.
 */
package com.pelvitec.connection.validation;

/**
 * Notifies the holder whether the connection setup may continue after validation.
 */
public interface ValidationListener {
	void onConnectionAllowed();
	void onConnectionBlocked();
}

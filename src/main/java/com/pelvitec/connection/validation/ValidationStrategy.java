/*
 * Abstraction for sending a validation request; the factory picks the SMS or HTTP implementation.
 */
package com.pelvitec.connection.validation;

public interface ValidationStrategy {
	/**
	 * Send the request to the validation server
	 * @param msisdn the msisdn to send along with the request, may be null
	 * @param encoded7tpAddress the encoded 7tp address of the device
	 */
	void validate(String msisdn, String encoded7tpAddress);
}

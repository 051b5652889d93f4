/*
 * Sends the validation request as an SMS through ClientCore to the configured validation number.
 * The text is the configured keyword, a space and the token. It reports nothing to
 * ConnectionValidationState itself; MsisdnValidationTask calls onValidationSent after validate
 * returns.
 */
package com.pelvitec.connection.validation;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ClientCore;

import java.util.logging.Level;

/**
 * Send the validation code over SMS
 */
public class SmsMsisdnValidationStrategy implements ValidationStrategy {
	private final ClientCore context;
	private final ConnectionValidationState state;
	private final MsisdnSettings settings;

	public SmsMsisdnValidationStrategy(ClientCore context, ConnectionValidationState state, MsisdnSettings settings) {
		this.context = context;
		this.state = state;
		this.settings = settings;
	}
	
	@Override
	public void validate(String msisdn, String encoded7tpAddress) {
		String message = new StringBuilder(settings.getKeyword()).append(" ").append(encoded7tpAddress).toString();
		// With no keyword configured the message starts with a space, because getKeyword falls
		// back to an empty string.
		sendSms(settings.getValidationPhoneNumber(), message);
	}

	private boolean sendSms(String phoneNumber, String message) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SmsMsisdnValidationStrategy", "Sending SMS validation message to " + phoneNumber);
		}
		return context.sendSms(phoneNumber, message);
	}
}

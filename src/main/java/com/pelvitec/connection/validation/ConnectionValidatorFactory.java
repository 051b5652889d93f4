/*
 * Builds the MsisdnConnectionValidator for the configured protocol, or returns null when no
 * protocol is set. The protocol string picks the strategy: exactly "sms" gives the SMS strategy,
 * and any other non-empty value gives the HTTP one.
 */
package com.pelvitec.connection.validation;

import android.os.Handler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ClientCore;

import java.util.logging.Level;

/**
 * Obtain the right implementation of the validator in terms of protocol
 * 
 */
class ConnectionValidatorFactory {
	private final ClientCore context;
	private final ConnectionValidationState state;
	private final Handler handler;
	private final MsisdnSettings settings;
	
	public ConnectionValidatorFactory(ClientCore context, ConnectionValidationState state, Handler handler, MsisdnSettings settings) {
		this.context = context;
		this.state = state;
		this.handler = handler;
		this.settings = settings;
	}

	public MsisdnConnectionValidator createValidator() {
		MsisdnConnectionValidator validator;
		
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ConnectionValidatorFactory", "Requesting ConnectionValidator");
		}
		
		if (!state.hasValidationProtocol()) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ConnectionValidatorFactory", "No validation in use");
			}
			validator = null;
		} else {
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "ConnectionValidatorFactory", "Local 7tp address:" + context.getSecretStore().getLocalAddress());
			}
			
			// The validator is given a null MSISDN, so the HTTP strategy never adds the msisdn
			// request header for validators built here.
			validator = new MsisdnConnectionValidator(context, state, createStrategy(settings.getValidationProtocol()), handler, null);
		}
		
		return validator;
	}

	private ValidationStrategy createStrategy(String protocol) {
		ValidationStrategy strategy;
		
		// The comparison is case-sensitive, so a value such as "SMS" falls through to HTTP.
		if ("sms".equals(protocol)) {
			strategy = new SmsMsisdnValidationStrategy(context, state, settings);
		} else  {
			strategy = new HttpMsisdnValidationStrategy(state, settings);
		}
		
		return strategy;
	}
}

/*
 * Runnable posted by MsisdnConnectionValidator.start that builds the token from the local address
 * and runs the strategy on the handler thread.
 */
package com.pelvitec.connection.validation;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

/**
 * Encode 7tp address for being included in the request and run the validation
 */
class MsisdnValidationTask implements Runnable {
	final MsisdnConnectionValidator validator;

	MsisdnValidationTask(MsisdnConnectionValidator validator) {
		this.validator = validator;
	}
	
	@Override
	public void run() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "MSISDNConnectionValidator", "MSISDN validation required");
		}
		
		TransportAddress local7tpAddress = validator.context.getSecretStore().getLocalAddress();
		String encoded7tpAddress = MsisdnConnectionValidator.generateToken(local7tpAddress);
		
		// validate runs first, and the HTTP strategy already reports completion inside it;
		// onValidationSent follows only after validate returns, whichever strategy ran.
		validator.strategy.validate(validator.msisdn, encoded7tpAddress);
		validator.state.onValidationSent();
	}
}

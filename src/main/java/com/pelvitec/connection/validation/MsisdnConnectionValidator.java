/*
 * Pairs a strategy with the state and a handler. start logs on the caller's thread, then posts an
 * MsisdnValidationTask so the network or SMS work runs on the handler's thread. generateToken
 * builds the device token that the task passes to the strategy.
 */
package com.pelvitec.connection.validation;

import android.os.Handler;

import com.pelvitec.Z7.common.encoding.Base64Codec;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.provisioning.TransportAddress;

import java.util.Random;

/**
 * Runs the validation strategy on the handler thread.
 */
class MsisdnConnectionValidator {
	final ClientCore context;
	final ConnectionValidationState state;
	ValidationStrategy strategy;
	final String msisdn;
	private final Handler handler;

	MsisdnConnectionValidator(ClientCore context, ConnectionValidationState state, ValidationStrategy strategy, Handler handler,
			String msisdn) {
		this.context = context;
		this.state = state;
		this.strategy = strategy;
		this.handler = handler;
		this.msisdn = msisdn;
	}

	public void start() {
		state.onValidationStarting();
		handler.post(new MsisdnValidationTask(this));
	}

	/**
	 * Token: a random byte followed by the 8-byte local address XOR-ed with it, Base64 encoded.
	 */
	static String generateToken(TransportAddress localAddress) {
		byte[] address = new byte[8];
		byte[] tokenbytes; 
		// Byte 0 is the random key, and each of the 8 address bytes is XOR-ed with it before
		// encoding; for example, key 0x5A and address byte 0x01 give 0x5B.
		byte rndByte = (byte)(new Random().nextInt());
		
		byte[] data = new byte[9];
		data[0] = rndByte;
		localAddress.writeToArray(address, 0);
		for (int i = 0; i < 8; i++) {
			address[i] = (byte) (address[i] ^ data[0]);
			data[i+1] = address[i];
		}

		tokenbytes = Base64Codec.encode(data);
		return new String(tokenbytes);
	}
}

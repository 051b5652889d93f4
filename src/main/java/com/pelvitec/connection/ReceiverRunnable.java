/*
 * Receiver thread body for TransportConnection. It calls processInput repeatedly while the result
 * stays ResultCode.NONE, and treats any other result, or any exception, as the end of the
 * connection.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.ResultCode;

import java.util.logging.Level;

class ReceiverRunnable implements Runnable {
	final TransportConnection owner;

	ReceiverRunnable(TransportConnection owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "TransportConnection", "Receiver STARTED " + Thread.currentThread().getId());
		}

		ResultCode res = ResultCode.NONE;

		try {
			while (res.equals(ResultCode.NONE)) {
				res = owner.transport.processInput();
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "TransportConnection", "Receiver loop with result " + res);
				}
			}
		} catch (Exception e) {
			res = ResultCode.ERROR;
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "TransportConnection", "Socket failed. ", e);
			}
		}

		// Close socket, it is broken in this point
		if (owner.receiverThread == Thread.currentThread()) {
			owner.receiverThread = null;

			owner.requestDisconnect();
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "TransportConnection", "Receiver STOPPED " + Thread.currentThread().getId());
		}
	}
}

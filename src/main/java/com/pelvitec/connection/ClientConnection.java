/*
 * Wraps a SocketConnection built from the relay address, port and binary version in
 * GeneralSettings, and exposes open, close and its data streams to the transport layer. open only
 * touches the socket when isClosed returns false, which happens only when the socket reports
 * itself broken.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.connection.SocketConnection;
import com.pelvitec.Z7.service.settings.GeneralSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class ClientConnection {
	private final SocketConnection socket;

	public ClientConnection(GeneralSettings generalPreferences) {
		String address = generalPreferences.getRelayAddress();
		int port = generalPreferences.getRelayPort();

		socket = new SocketConnection(address, port, generalPreferences.getBinaryVersion());
	}

	/**
	 * Returns true without touching the socket when it is not broken. Otherwise it reopens the
	 * socket, and if that fails it closes it before returning false.
	 */
	public boolean open() {
		boolean socketOpen;
		if (isClosed()) {
			socketOpen = true;
		} else {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ClientConnection", "(re)opening socket");
			}

			socketOpen = socket.open();

			if (!socketOpen) {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "ClientConnection", "connect - false (socket failed)");
				}
				socket.close();
			}
		}

		return socketOpen;
	}

	public void close() {
		socket.close();
	}

	/**
	 * Only updates the socket's target address; no data is written here.
	 */
	public void send(String socketAddress) {
		socket.setAddress(socketAddress);
	}

	/**
	 * True when there is no socket or it is closed.
	 */
	boolean isSocketClosed() {
		return socket.isClosed();
	}

	/**
	 * True whenever the socket does not report itself broken. Both open and
	 * TransportConnection.connect treat that as already usable and skip reopening.
	 */
	public boolean isClosed() {
		return !socket.isBroken();
	}

	DataInputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	DataOutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}

/*
 * Wraps one TCP client socket to a host and port, with data streams for reading and writing. open
 * replaces any leftover socket, connects with a 10-second timeout and sets socket options,
 * returning false instead of throwing. close shuts down both directions, closes the socket and
 * streams, and clears the fields. setAddress only changes the target used by the next open, and
 * the stream getters return null before the first open and after close. open and close synchronize
 * on the instance, while the getters and state checks do not.
 */
package com.pelvitec.Z7.service.connection;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.BufferedOutput;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class SocketConnection {
	private String host;
	private int port;
	private Socket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	/**
	 * Build identifier, used only in the log line written by open.
	 */
	private final String buildNumber;

	public SocketConnection(final String host, final int port, final String buildNumber) {
		this.host = host;
		this.port = port;
		this.buildNumber = buildNumber;
	}

	public DataOutputStream getOutputStream() {
		return this.outputStream;
	}

	public DataInputStream getInputStream() {
		return this.inputStream;
	}

	public boolean isClosed() {
		// A missing socket counts as closed; half-shutdown states are not treated as closed here,
		// though isBroken reports them.
		return this.socket == null || this.socket.isClosed();
	}

	public boolean isBroken() {
		return this.socket == null || this.socket.isClosed() || (this.socket.isInputShutdown())
				|| (this.socket.isOutputShutdown());
	}

	/**
	 * Each step swallows its own IOException so one failure does not skip the rest; the streams
	 * are closed after the socket they wrap.
	 */
	public synchronized void close() {
		if (this.socket != null) {
			try {
				this.socket.shutdownInput();
			} catch (IOException iOException) {
			}
		}

		if (this.socket != null) {
			try {
				this.socket.shutdownOutput();
			} catch (IOException iOException) {
			}
		}

		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException iOException) {
			}

		}

		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
			}
		}

		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
			}
		}


		// Clearing the fields makes isClosed and isBroken return true and lets the next open run
		// without the leftover-socket warning.
		this.inputStream = null;
		this.outputStream = null;
		this.socket = null;
	}

	public void setAddress(final String address) {
		if ((address == null) || (!address.contains(":"))) {
			throw new IllegalArgumentException("address can't be " + address);
		}

		// Delimiters are dropped, so "host:8080" gives host "host" and port 8080; tokens after the
		// second are ignored, and a non-numeric port throws NumberFormatException.
		final StringTokenizer tokens = new StringTokenizer(address, ":", false);
		this.host = tokens.nextToken();
		this.port = Integer.parseInt(tokens.nextToken());
	}

	public synchronized boolean open() {
		// A socket left from an earlier open is closed first; only the input stream is closed with
		// it, and the output stream is simply replaced below.
		if (this.socket != null) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "Z7SocketConnection", "socket is not closed."
						+ this.socket);
			}

			try {
				this.socket.close();
			} catch (final Exception ex) {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.logThrown(Level.WARNING, "Z7SocketConnection", ex.getMessage(), ex);
				}
			}
		}

		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (final Exception ex) {
			}
		}

		boolean success;
		try {
			final InetSocketAddress address = new InetSocketAddress(this.host, this.port);
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "Z7SocketConnection", "openConnection:" + address
						+ " unresolved:" + address.isUnresolved() + " Build No. " + buildNumber);
			}

			this.socket = new Socket();
			// A linger of 1 second makes close block for up to one second while unsent data
			// drains, after which the connection is reset.
			this.socket.setSoLinger(true, 1);
			// connect gives up after 10000 ms, and that failure is caught below and reported as
			// false.
			this.socket.connect(address, 10000);
			this.inputStream = new DataInputStream(this.socket.getInputStream());
			// Output is layered as DataOutputStream over a BufferedOutput created with 512 over
			// the socket stream.
			this.outputStream = new DataOutputStream(new BufferedOutput(this.socket
					.getOutputStream(), 512));
			this.socket.setKeepAlive(false);
			// Nagle's algorithm is disabled so small writes are sent without waiting to coalesce.
			this.socket.setTcpNoDelay(true);
			// Buffer sizes are requested after connect, so the platform may adjust them;
			// logSocketOptions reports the values actually in effect.
			this.socket.setReceiveBufferSize(8096);
			this.socket.setSendBufferSize(4096);
			logSocketOptions();
			success = true;
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Z7SocketConnection", "Socket:" + socket + "," + ex);
			}
			// Every failure, from address resolution to option setting, is logged and turned into
			// a false return, so callers check the result rather than catching.
			success = false;
		}
		
		return success;
	}

	void logSocketOptions() {
		// Logs each option at INFO; an error while reading them is printed and never reaches open.
		if (this.socket != null) {
			try {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection", "KEEPALIVE "
							+ this.socket.getKeepAlive());
				}
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection", "LINGER "
							+ this.socket.getSoLinger());
				}
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection", "SNDBUF "
							+ this.socket.getSendBufferSize());
				}
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection", "RCVBUF "
							+ this.socket.getReceiveBufferSize());
				}
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection", "SOTIMEOUT "
							+ this.socket.getSoTimeout());
				}
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection", "NODELAY "
							+ this.socket.getTcpNoDelay());
				}
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SocketConnection",
							"------------------- X ----------------\n");
				}
			} catch (final Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
}

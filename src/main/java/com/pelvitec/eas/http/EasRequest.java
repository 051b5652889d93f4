package com.pelvitec.eas.http;

import java.util.ArrayList;
import java.util.List;

/**
 * One command request; an abort is passed on to the abortable set on it, also to one set after it.
 */
public class EasRequest implements EasAbortable {

	private EasEndpoint endpoint;
	private String command;
	private List headers;
	private String deviceId;
	private RequestEntity entity;
	private byte protocolVersion;

	private EasAbortable abortable;
	private boolean aborted;

	public EasRequest(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public EasRequest() {
		// The default protocol version is 1.
		this((byte) 1);
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Null until the first header is added.
	 */
	public List getHeaders() {
		return headers;
	}

	public void addHeader(Header2 header) {
		if (headers == null) {
			headers = new ArrayList();
		}
		headers.add(header);
	}

	public EasEndpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(EasEndpoint endpoint) {
		this.endpoint = endpoint;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public RequestEntity getEntity() {
		return entity;
	}

	public void setEntity(RequestEntity entity) {
		this.entity = entity;
	}

	/**
	 * An abort that came before the abortable is passed on to it at once.
	 */
	public synchronized void setAbortable(EasAbortable abortable) {
		this.abortable = abortable;
		if (aborted) {
			abortable.abort();
		}
	}

	public synchronized void abort() {
		aborted = true;
		if (abortable != null) {
			abortable.abort();
		}
	}

}

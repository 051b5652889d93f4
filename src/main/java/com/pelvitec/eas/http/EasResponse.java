/*
 * Holds a response's status, headers and closeable body entity, with header lookup by name and a
 * helper that releases the body.
 */
package com.pelvitec.eas.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EasResponse {

	private int status;
	private List headers;
	private CloseableEntity entity;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns null until the first header is added, because the list is created lazily.
	 */
	public List getHeaders() {
		return headers;
	}

	public CloseableEntity getEntity() {
		return entity;
	}

	public void setEntity(CloseableEntity entity) {
		this.entity = entity;
	}

	public void addHeader(Header2 header) {
		if (headers == null) {
			headers = new ArrayList();
		}
		headers.add(header);
	}

	/**
	 * Compares names ignoring case and returns the first match, so later duplicates are never
	 * reached. Returns null when nothing matches or no headers were added.
	 */
	public Header2 getHeader(String name) {
		if (headers != null) {
			for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
				Header2 h = (Header2) iterator.next();
				if (h.getName().equalsIgnoreCase(name)) {
					return h;
				}
			}
		}
		return null;
	}

	/**
	 * Accepts a null response or a missing entity, so callers need not check either before
	 * closing.
	 */
	public static void closeResponse(EasResponse response) {
		if (response != null) {
			CloseableEntity entity = response.getEntity();
			if (entity != null) {
				entity.close();
			}
		}
	}

	/**
	 * Lists the status, then each header and the entity through their own toString, separated by
	 * commas.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EASRespose {").append("code=").append(status);
		if (headers != null) {
			for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
				Header2 header = (Header2) iterator.next();
				builder.append(',').append(header);
			}
		}
		if (entity != null) {
			builder.append(',').append("entity=").append(entity);
		}
		builder.append('}');
		return builder.toString();
	}
}

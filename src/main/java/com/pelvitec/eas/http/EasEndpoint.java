/*
 * Builds the server URL from a protocol byte and a host, and caches it. Each setter clears the
 * cache so that the next getUrl call rebuilds the URL.
 */
package com.pelvitec.eas.http;

public abstract class EasEndpoint {

	private byte protocol;
	private String host;
	private String url;

	public void setProtocol(final byte protocol) {
		this.url = null;
		this.protocol = protocol;
	}

	public void setHost(String host) {
		this.url = null;
		this.host = host;
	}

	public String getUrl() {
		if (url == null) {
			url = buildUrl();
		}
		return url;
	}

	private String buildUrl() {
		StringBuilder builder = new StringBuilder();
		final String scheme = protocol == 0 ? "http"
				: (protocol == 2 ? "httpts" : "https");
		final String suffix = "/Microsoft-Server-ActiveSync";
		builder.append(scheme).append("://").append(host)
				.append(suffix);
		return builder.toString();
	}

	public abstract String buildRequestPath(EasRequest request);
}

/*
 * Static helpers that build command requests and turn HTTP status codes into exceptions.
 * createRequest copies the endpoint's headers onto a new request, then sets the command, endpoint
 * and Content-Type, and wraps a byte array or InputStream body in an entity. checkResponse accepts
 * only 200 and throws a typed exception for auth and provision codes.
 */
package com.pelvitec.eas.http;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasProvisionException;
import com.pelvitec.activesync.ActiveSyncConnectionInfo;

import java.io.IOException;
import java.io.InputStream;

public final class EasHttpUtils {

	/**
	 * Sends the byte array with the WBXML content type.
	 */
	public static EasRequest createRequest(String command, byte[] data,
			ActiveSyncConnectionInfo endpoint) {
		return createRequest(command, "application/vnd.ms-sync.wbxml", data,
				endpoint);
	}

	public static EasRequest createRequest(String command, String contentType,
			Object dataObject, ActiveSyncConnectionInfo endpoint) {
		EasRequest request = new EasRequest();
		// Endpoint headers are added before Content-Type, so they come before it in the header
		// list.
		endpoint.addHeaders(request);
		request.setCommand(command);
		request.setEndpoint(endpoint);
		request.addHeader(new Header2("Content-Type", contentType));
		// Any other body type, null included, leaves the request without an entity.
		if (dataObject instanceof byte[]) {
			ByteArrayEntity2 entity = new ByteArrayEntity2((byte[]) dataObject);
			request.setEntity(entity);
		} else if (dataObject instanceof InputStream) {
			// Length is -1, marking it unknown, since available() may be less than the full
			// stream.
			InputStream input = (InputStream) dataObject;
			InputStreamEntity2 entity = new InputStreamEntity2(input, -1);
			request.setEntity(entity);
		}
		return request;
	}

	public static boolean isAuthFailure(int responseCode) {
		return responseCode == 401
				|| responseCode == 403;
	}

	public static boolean isProvisionFailure(int responseCode) {
		return responseCode == 449
				|| responseCode == 403;
	}

	public static void throwIfProvisionError(int responseCode)
			throws EasProvisionException {
		if (isProvisionFailure(responseCode)) {
			throw new EasProvisionException(responseCode, "Provision Error: " + responseCode);
		}
	}

	public static void throwIfAuthError(int responseCode)
			throws EasAuthorizationException {
		if (isAuthFailure(responseCode)) {
			throw new EasAuthorizationException(responseCode,
					"Authorization Error: " + responseCode);
		}
	}

	/**
	 * The auth check runs first, so 403, which both checks match, raises
	 * EasAuthorizationException. 449 raises EasProvisionException, and any other code except 200,
	 * such as 204, raises a plain EasException carrying that code.
	 */
	public static void checkResponse(int responseCode) throws EasException {
		throwIfAuthError(responseCode);
		throwIfProvisionError(responseCode);
		if (responseCode != 200) {
			throw new EasException(responseCode, "Response failed with code: "
					+ responseCode);
		}
	}
}

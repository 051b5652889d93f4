/*
 * Performs MSISDN validation as an HTTP GET to the configured URL with the token appended. It then
 * parses the plain-text reply and reports the result to ConnectionValidationState synchronously,
 * before validate returns. sendRequest turns every connection failure, non-200 status and
 * exception into the same failure document, whose error code is nonzero. A reply counts as success
 * only when its error code field parses to 0 and a non-empty field can be extracted; everything
 * else is reported as a null MSISDN.
 */
package com.pelvitec.connection.validation;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.ErrorCode;
import com.pelvitec.Z7.util.TextCodec;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

/**
 * Send the request to the validation server over HTTP
 */
public class HttpMsisdnValidationStrategy implements ValidationStrategy {
	private final ConnectionValidationState state;
	private final MsisdnSettings settings;
	
	public HttpMsisdnValidationStrategy(ConnectionValidationState state, MsisdnSettings settings) {
		this.state = state;
		this.settings = settings;
	}
	
	@Override
	public void validate(String msisdn, String encoded7tpAddress) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "HttpMsisdnValidationStrategy", "Validation MSISDN: " + msisdn);
		}
		
		int proxyPort = -1;
		String proxyServer = null;
		
		// Proxy settings apply only when enabled. An empty host becomes null, so sendRequest skips
		// the proxy.
		if (settings.isUseProxy()) {
			proxyPort = settings.getProxyPort();
			proxyServer = settings.getProxyServer();
			if (proxyServer != null && proxyServer.length() == 0) {
				proxyServer = null;
			}
		}
		
		String result = sendRequest(settings.getValidationUrl(), encoded7tpAddress, msisdn, proxyServer, proxyPort);
		
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "HttpMsisdnValidationStrategy", "response:" + result);
		}

		int statusId = parseErrorCode(result);
		// Any nonzero code reports failure, including the fallback code from parseErrorCode and
		// the code in the failure document.
		if (result == null || statusId != 0) {
			state.onValidationCompleted(null);
		}
		else {
			String receivedMsisdn = extractMsisdn(result);
			String oldMsisdn = settings.getMsisdn();
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "HttpMsisdnValidationStrategy", "Validated MSISDN over HTTP: '" + receivedMsisdn
						+ "' old was: '" + oldMsisdn + "'");
			}
			
			// An empty extracted field is also reported as failure rather than stored.
			if (receivedMsisdn.length() == 0) {
				state.onValidationCompleted(null);
			} else {
				state.onValidationCompleted(receivedMsisdn);
			}
		}
	}

	private String extractMsisdn(final String message) {
		return extractField(message, 0);
	}

	private int parseErrorCode(final String result) {
		// Starts from a nonzero failure code, so a reply without a parsable error code field never
		// counts as success.
		int errorCode = ErrorCode.Z7_ERR_API_MSISDN_AUTHENTICATION_FAILED.getCode();
		String errorCodeField = "ErrorCode:";
		int indexError = result.indexOf(errorCodeField);
		
		if (indexError > -1) {
			// Parses the field value starting just past the field name.
			String errorString = extractField(result, indexError + errorCodeField.length());
			try {
				errorCode = Integer.parseInt(errorString);
			}
			catch (NumberFormatException e) {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "HttpMsisdnValidationStrategy",
							"Failed to parse error code from response. Error code string = " + errorString);
				}
			}
		} else {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "HttpMsisdnValidationStrategy", "Invalid MSISDN validation response. ErrorCode:not found from response");
			}
		}
		return errorCode;
	}

	private String extractField(final String result, final int position) {
		int startIndex = CommonUtils.indexOfDigit(result, position);

		int endIndex = CommonUtils.indexOfNonDigit(result, startIndex);

		// A non-positive index from either search is clamped: the start goes to the beginning of
		// the string and the end to its length.
		startIndex = startIndex > 0 ? startIndex : 0;
		endIndex = endIndex > 0 ? endIndex : result.length();
		String errorCode = result.substring(startIndex, endIndex);
		return errorCode;
	}

	private String sendRequest(final String urlString, final String encoded7tpAddress, final String validationNo,
			String proxyHost, int port) {
		final String loggingTag = "HttpMsisdnValidationStrategy";
		
		try {
			InputStream in = null;

			// The proxy is used only with a non-empty host and a positive port. It is set through
			// process-wide system properties, which also affect any other HttpURLConnection use in
			// the process.
			if ((proxyHost != null) && (proxyHost.length() > 0) && (port > 0)) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, loggingTag, "Sending MSISDN validation through proxy " + proxyHost + ":" + port);
				}
				System.setProperty("http.proxyHost", proxyHost);
				System.setProperty("http.proxyPort", port + "");
			}
			
			// The URL-encoded token is appended directly, so the configured URL must end exactly
			// where the token belongs.
			String url = urlString + TextCodec.urlEncode(encoded7tpAddress);
			
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, loggingTag, "MSISDN validation request to: " + url);
			}
			
			URL server;
			try {
				server = new URL(url);
			} catch (MalformedURLException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, loggingTag, "Malformed URL " + url, e);
				}
				return "ErrorCode:2099\nFailure";
			}
	
			HttpURLConnection connection;
			try {
				connection = (HttpURLConnection)server.openConnection();
			} catch (IOException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, loggingTag, "Connection failed to " + url, e);
				}
				return "ErrorCode:2099\nFailure";
			}
			// The msisdn header is sent only for a non-blank value.
			if ((validationNo != null) && (validationNo.trim().length() != 0)) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, loggingTag, "Adding MSISDN to request");
				}
				connection.addRequestProperty("msisdn", validationNo);
			}
	
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
	
			connection.connect();
	
			int code = connection.getResponseCode();
			String message = connection.getResponseMessage();
			
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, loggingTag, "HTTP Response: " + code + " " + message);
			}
	
			String contentType = connection.getContentType();
			int contentLen = connection.getContentLength();
			String contentEnc = connection.getContentEncoding();
			
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, loggingTag,  " Content-type: " + contentType);
			}
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, loggingTag, " Content-length: " + contentLen);
			}
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, loggingTag, " Content-encoding: " + contentEnc);
			}
	
			in = connection.getInputStream();
			// For status codes of 400 and above, HttpURLConnection throws on getInputStream, and
			// the catch below returns the failure document.
			String result = TextCodec.readStreamToString(in, contentEnc);
			in.close();
	
			/** Log result at INFO */
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "HttpMsisdnValidationStrategy", " Content:\n" + result);
			}
	
			/**
			 * If Response was not 200(OK - The request has succeeded), construct a Failure
			 * document and pass back.
			 */
			if (code != 200) {
				// Any other status replaces the body with the failure document, so parseErrorCode
				// reads a nonzero code.
				result = "ErrorCode:2099\nFailure";
			}
			return result;
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, loggingTag, "Exception while sending HTTP Validation", e);
			}
		}

		return "ErrorCode:2099\nFailure";
	}
}

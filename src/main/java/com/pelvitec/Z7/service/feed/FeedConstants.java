/*
 * Shared error addresses for the feed package, each wrapping one ErrorCodes value. Two small
 * helpers sit alongside them: a plain-HTTP URL check and a mapping from feed action codes to
 * display text.
 */
package com.pelvitec.Z7.service.feed;

import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;

public final class FeedConstants {
	public static final Address ERROR_INVALID_ACCOUNT_INFO = new Address(ErrorCodes.INVALID_ACCOUNT_INFO);
	public static final Address ERROR_NO_ACCOUNT = new Address(ErrorCodes.NO_ACCOUNT);
	public static final Address ERROR_OPERATION_DENIED = new Address(ErrorCodes.OPERATION_DENIED);
	public static final Address ERROR_OPERATION_TIMED_OUT = new Address(ErrorCodes.OPERATION_TIMED_OUT);
	public static final Address ERROR_ALREADY_PRESENT = new Address(ErrorCodes.ALREADY_PRESENT);
	public static final Address ERROR_MALFORMED_REQUEST = new Address(ErrorCodes.MALFORMED_REQUEST);
	public static final Address ERROR_PROGRAM = new Address(ErrorCodes.PROGRAM_ERROR);
	public static final Address ERROR_FEED_PROBLEM = new Address(ErrorCodes.FEED_PROBLEM);
	public static final Address ERROR_UNSUPPORTED_URL = new Address(ErrorCodes.UNSUPPORTED_URL);
	public static final Address ERROR_INVALID_URL = new Address(ErrorCodes.INVALID_URL);
	public static final Address ERROR_URL_NOT_VERIFIED = new Address(ErrorCodes.URL_NOT_VERIFIED);
	public static final Address ERROR_NOT_AVAILABLE = new Address(ErrorCodes.NOT_AVAILABLE);
	
	
	public static boolean isHttpUrl(String url) {
		
		if (url != null && url.trim().startsWith("http://"))
			return true;
		else
			return false;
	}
	
	
	public static String describeAction( int actionCode )
	{
		// Codes outside 400 to 403 match no case and return this empty string.
		String action = "";

		switch ( actionCode )
		{
			case 400 :
				action = "Feed Account Activation.";
				break;
			case 401 :
				action = "Subscribe";
				break;
			case 402 :
				action = "Unsubscribe";
				break;
			case 403 :
				action = "Search";
				break;
		}
		
		return action;
	} // describeAction
}

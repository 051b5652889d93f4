/*
 * Error addresses for the ping service, plus helpers that build request maps. A registration
 * request holds the descriptor, key and application tag, and a ping message adds a body to it.
 */
package com.pelvitec.Z7.service.ping;

import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;

public class PingConstants {
	 public static final Address ERROR_SUBMIT_FAILED = new Address( ErrorCodes.SUBMIT_FAILED );

	public static final Address ERROR_INVALID_ACCOUNT_INFO = new Address( ErrorCodes.INVALID_ACCOUNT_INFO );

	public static final Address ERROR_NO_ACCOUNT = new Address( ErrorCodes.NO_ACCOUNT );

	public static final Address ERROR_PING_REQUEST = new Address( ErrorCodes.PING_REQUEST_ERROR );

	public static final Address ERROR_PING_SERVICE = new Address( ErrorCodes.PING_SERVICE_ERROR );

	/**
	 * 450 and 451 are the action codes that PingRegistrar and PingRegisterCallback pass for
	 * register and unregister; any other code gives an empty string.
	 */
	public static String describePingAction( int actionCode )
	{
		String action = "";

		switch ( actionCode )
		{
			case 450 :
				action = "Ping Register";
				break;

			case 451 :
				action = "Ping Unregister";
				break;
		}
		
		return action;
	}

	 public static IntArrayMap buildPingMessage(String serviceName, String serviceKey, String applicationTag, String body, String meta )
	    {
	        // Starts from a fresh registration map, so each call returns a new map with the body
	        // under key 91 alongside keys 20, 15 and 88.
	        IntArrayMap request = buildRegistrationMessage( serviceName, serviceKey, applicationTag, meta );
	        
	        request.put( 91, body );
	        
	        return request;
	    } // buildPingMessage

	 public static IntArrayMap buildRegistrationMessage( String message_descriptor, String message_key, String application_tag, String meta )
	    {
	        // Keys 20 and 15 are the same pair that PingTracker stores and matches registrations
	        // by, and that PingRegisterCallback reads back from the task.
	        IntArrayMap request = new IntArrayMap();
	        request.put( 20, message_descriptor );
	        request.put( 15, message_key );
	        request.put( 88, application_tag );
	        return request;
	    } // buildRegistrationMessage

}

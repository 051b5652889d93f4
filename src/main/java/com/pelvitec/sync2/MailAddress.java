/*
 * Holds one mail address as an IntArrayMap with id, address, display name and type under fixed
 * ResultCodes keys. Each setter writes its key and returns OK, and validate checks the value type
 * of every key that is present.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class MailAddress extends IntArrayMap {

	private static final AppLogger	LOG	=	AppLogger.getLogger("com.pelvitec.sync.Z7MailAddress");
	
	public MailAddress() {
		this( 3 );
	}

	public MailAddress( int expectedSize ) {
		super(expectedSize);
	}

	public MailAddress( int addressId, String address, String displayName, int addressType ) {
		// Goes through the no-argument constructor, so the map starts with an expected size of 3
		// before the four keys are written.
		this();
		setId( addressId );
		setAddress( address );
		setDisplayName( displayName );
		setType( addressType );
	}
	
	public MailAddress( IntArrayMap map ) {
		super(map);
	}

	public ResultCode setId(int addressId) {
		// The id and the type are stored boxed as Integer, which is the type validate expects for
		// those keys.
		put(ResultCodes.KEY_MAIL_ADDRESS_ID, new Integer(addressId));
		return ResultCode.OK;
	}
	
	public ResultCode setAddress(String address) {
		put(ResultCodes.KEY_MAIL_ADDRESS,address);
		return ResultCode.OK;		
	}
	
	public String getAddress() {
		return this.getString(ResultCodes.KEY_MAIL_ADDRESS);
	}

	public ResultCode setDisplayName(String displayName) {
		put(ResultCodes.KEY_MAIL_ADDRESS_DISPLAY_NAME,displayName);
		return ResultCode.OK;		
	}
	
	public String getDisplayName() {
		return this.getString(ResultCodes.KEY_MAIL_ADDRESS_DISPLAY_NAME);
	}
	
	public ResultCode setType(int type) {
		put(ResultCodes.KEY_MAIL_ADDRESS_TYPE,new Integer(type));
		return ResultCode.OK;		
	}
	


	
	/**
	 * Absent keys pass. The checks run in the order id, address, display name, type, and the first
	 * present key with the wrong type is logged and makes the result false. Example: an Integer
	 * under the address key fails even when the id is valid.
	 */
	public boolean validate(){
		if ( get(ResultCodes.KEY_MAIL_ADDRESS_ID) != null && !( get(ResultCodes.KEY_MAIL_ADDRESS_ID) instanceof Integer ) ){
			LOG.error(   "get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type" );
			return false;
		} else if ( get(ResultCodes.KEY_MAIL_ADDRESS) != null && !( get(ResultCodes.KEY_MAIL_ADDRESS) instanceof String ) ){
			LOG.error(   "get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type" );
			return false;
		} else if ( get(ResultCodes.KEY_MAIL_ADDRESS_DISPLAY_NAME) != null && !( get(ResultCodes.KEY_MAIL_ADDRESS_DISPLAY_NAME) instanceof String ) ){
			LOG.error(   "get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type" );
			return false;
		} else if ( get(ResultCodes.KEY_MAIL_ADDRESS_TYPE) != null && !( get(ResultCodes.KEY_MAIL_ADDRESS_TYPE) instanceof Integer ) ){
			LOG.error(   "get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type" );
			return false;
		}
		return true;
	}
}

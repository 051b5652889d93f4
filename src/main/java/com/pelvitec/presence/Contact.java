/*
 * Presence with display fields: a display name read from ALIAS, a status message and avatar bytes,
 * all read-only here. The address comes from Presence.
 */
package com.pelvitec.presence;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

public class Contact extends Presence { 
	
	public Contact() {
	}

	public Contact(IntArrayMap z) {
		super(z);
	}

	public String getDisplayName() {
		return getString(ResultCodes.ALIAS);
	}

	public String getStatusMessage() {
		return getString(ResultCodes.STATUS_MESSAGE);
	}
	
	public byte[] getAvatar() {
		return getBytes(ResultCodes.AVATAR);
	}

}

package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Invitation provider contracts.
 */
public final class InvitationContract implements BaseColumns {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private InvitationContract() {}

	/**
	 * Public version of entity invitations.
	 */
	public static final Uri invitationsUri =
			Uri.parse("content://com.pelvitec.provider.im/invitations");

}

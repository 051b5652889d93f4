/*
 * Publishes two avatar content URIs of the im provider as constants, next to the inherited
 * BaseColumns names; the private constructor keeps it from being instantiated.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Avatar provider contracts.
 */
public final class AvatarContract implements BaseColumns {

	private AvatarContract() {}

	/**
	 * Public version of entity avatar.
	 */
	public static final Uri avatarsUri =
			Uri.parse("content://com.pelvitec.provider.im/avatars");

	public static final Uri avatarsByUri =
			Uri.parse("content://com.pelvitec.provider.im/avatarsBy");

}

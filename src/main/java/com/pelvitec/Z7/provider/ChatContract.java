/*
 * Publishes the im provider's chat content URIs: the chats table, plus account and id subpaths
 * under it. The private constructor blocks instances.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Chat provider contracts.
 */
public final class ChatContract implements BaseColumns {

	private ChatContract() {}

	/**
	 * Public version of entity chats.
	 */
	public static final Uri chatsUri =
			Uri.parse("content://com.pelvitec.provider.im/chats");

	/**
	 * Subpath of chatsUri that selects chats by account.
	 */
	public static final Uri chatsByAccountUri =
			Uri.parse("content://com.pelvitec.provider.im/chats/account");

	public static final Uri chatsByIdUri =
			Uri.parse("content://com.pelvitec.provider.im/chats/id");

}

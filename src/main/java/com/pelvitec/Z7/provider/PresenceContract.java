package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Presence provider contracts.
 */
public final class PresenceContract implements BaseColumns {

	/**
	 * Presence table.
	 */
	public static final Uri presenceUri =
			Uri.parse("content://com.pelvitec.provider.im/presence");

	/**
	 * Presence by account.
	 */
	public static final Uri presenceAccountUri =
			Uri.parse("content://com.pelvitec.provider.im/presence/account");

	/**
	 * Bulk presence.
	 */
	public static final Uri bulkPresenceUri =
			Uri.parse("content://com.pelvitec.provider.im/bulk_presence");

	/**
	 * Seed presence by account.
	 */
	public static final Uri seedPresenceAccountUri =
			Uri.parse("content://com.pelvitec.provider.im/seed_presence/account");

}

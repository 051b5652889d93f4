package com.pelvitec.Z7.provider;

import android.net.Uri;

/**
 * Contains the URI's for the email provider.
 */
public final class EmailContract {
	/** Private constructor to avoid instantiation. */
	private EmailContract() {}

	/**
	 * Encryption URI.
	 */
	public static final Uri encUri = Uri.parse("content://com.pelvitec.provider.email/enc");

	/**
	 * Packet sync completed URI.
	 */
	public static final Uri packetSyncCompletedUri =
	   Uri.parse("content://com.pelvitec.provider.email/packet_sync_completed");

	/**
	 * Sync removed URI.
	 */
	public static final Uri syncRemovedUri =
	      Uri.parse("content://com.pelvitec.provider.email/sync_removed");
}

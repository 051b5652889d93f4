package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * BlockedList provider contracts.
 */
public final class BlockedListContract implements BaseColumns {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private BlockedListContract() {}

	/**
	 * Public version of entity block user.
	 */
	public static final Uri blockedListUri =
			Uri.parse("content://com.pelvitec.provider.im/blockedList");

}

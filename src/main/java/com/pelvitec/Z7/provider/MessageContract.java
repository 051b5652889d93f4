package com.pelvitec.Z7.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Message provider contracts.
 */
public final class MessageContract implements BaseColumns {

	private MessageContract() {}

	/**
	 * Public version of entity messages.
	 */
	public static final Uri messagesUri =
			Uri.parse("content://com.pelvitec.provider.im/messages");

	public static final Uri messagesByUri =
			Uri.parse("content://com.pelvitec.provider.im/messagesBy");

	/**
	 * Build a messagesBy uri from an id and a path segment.
	 */
   public static final Uri buildMessageUri(int chatId, String contact) {
	   // Builds messagesBy/<chatId>/<contact>. For example, chatId 5 with contact "bob" gives
	   // .../messagesBy/5/bob.
	   Uri.Builder builder = messagesByUri.buildUpon();
      ContentUris.appendId(builder, chatId);
      // appendPath encodes the contact, so reserved characters do not split the segment.
      builder.appendPath(contact);
      return builder.build();
   }
}

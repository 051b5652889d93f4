/*
 * Publishes the im provider's contact content URIs as constants. These are the contacts table,
 * sibling top-level paths such as contactsWithPresence and contactsBarebone, and subpaths under
 * contacts that filter by state or by account. The private constructor blocks instances.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contact provider contracts.
 */
public final class ContactContract implements BaseColumns {

	private ContactContract() {}

	/**
	 * Public version of entity contacts list.
	 */
	public static final Uri contactsUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts");

	/**
	 * This is a top-level path beside contacts, not a subpath of it.
	 */
	public static final Uri contactsWithPresenceUri =
			Uri.parse("content://com.pelvitec.provider.im/contactsWithPresence");

	public static final Uri contactsBarebones =
			Uri.parse("content://com.pelvitec.provider.im/contactsBarebone");

	/**
	 * Parses the same string as contactsChattingUri below, so the two constants compare equal.
	 */
	public static final Uri chattingContactsUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/chatting");

	public static final Uri blockedContactsUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/blocked");

	public static final Uri accountContactsUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/account");

	public static final Uri contactsChattingUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/chatting");

	/**
	 * The online and offline paths sit under contacts, as does onlineCount further down.
	 */
	public static final Uri onlineContactsUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/online");

	public static final Uri offlineContactsUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/offline");

	/**
	 * This is the top-level bulk_contacts path, a sibling of contacts rather than a subpath of it.
	 */
	public static final Uri bulkContactsUri =
			Uri.parse("content://com.pelvitec.provider.im/bulk_contacts");

	/**
	 * Count of online contacts.
	 */
	public static final Uri onlineCountUri =
			Uri.parse("content://com.pelvitec.provider.im/contacts/onlineCount");

}

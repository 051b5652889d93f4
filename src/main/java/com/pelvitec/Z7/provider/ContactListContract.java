/*
 * Publishes the im provider's contact-list content URIs: the contactLists table and its account
 * subpath. The private constructor blocks instances.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ContactList provider contracts.
 */
public final class ContactListContract implements BaseColumns {

	private ContactListContract() {}

	/**
	 * Public version of entity contact lists.
	 */
	public static final Uri contactListsUri =
			Uri.parse("content://com.pelvitec.provider.im/contactLists");

	/**
	 * Subpath of contactListsUri that selects contact lists by account.
	 */
	public static final Uri contactListsByAccountUri =
			Uri.parse("content://com.pelvitec.provider.im/contactLists/account");

}

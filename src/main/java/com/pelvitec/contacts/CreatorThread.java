/*
 * Runs one AccountCreator step off the caller's thread: ACTION_GETCONNECTORS fetches connectors,
 * ACTION_VALIDATECONNECTOR sends its argument as the account request, and any other mode does
 * nothing.
 */
package com.pelvitec.contacts;

import com.pelvitec.collection.IntArrayMap;

class CreatorThread extends Thread {

	final AccountCreator owner;
	final int mode;
	final Object argument;

	CreatorThread(AccountCreator owner, int mode, Object argument) {
		this.owner = owner;
		this.mode = mode;
		this.argument = argument;
	}

	@Override
	public void run() {
		switch(mode) {
		case AccountCreator.ACTION_GETCONNECTORS:
			owner.fetchConnectors(owner.connectors);
			break;
		case AccountCreator.ACTION_VALIDATECONNECTOR:
			owner.sendAccountRequest((IntArrayMap)argument);
			break;
		}
	}
}

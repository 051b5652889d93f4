/*
 * Timer task that marks its AccountCreator expired when the creator's 60-second timer fires.
 */
package com.pelvitec.contacts;

import java.util.TimerTask;

class CreatorTimeoutTask extends TimerTask {

	final AccountCreator owner;

	CreatorTimeoutTask(AccountCreator owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.expired = true;
	}
}

/*
 * Calls refreshNotification on the list activity only when its accountId equals the id given at
 * construction. Any other id is ignored.
 */
package com.pelvitec.Z7.app.email;

class EmailListRefreshRunnable implements Runnable {
	
	final EmailListCallbackAdapter callback;
	final int requestId;

	EmailListRefreshRunnable(EmailListCallbackAdapter callback, int requestId) {
		this.callback = callback;
		this.requestId = requestId;
	}

	public void run() {
		if (callback.activity.accountId == requestId) {
			callback.activity.refreshNotification();
		}
	}
	
}

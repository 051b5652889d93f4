package com.pelvitec.Z7.app.email;

/**
 * Helper runnable for {@link EmailHomeCallbackAdapter}
 * 
 *
 */
class EmailHomeRefreshRunnable implements Runnable {
	
	final EmailHomeCallbackAdapter callback;

	/**
	 * The runnable calls {@link EmailHomeActivity#onContentReady()}
	 */
	EmailHomeRefreshRunnable(EmailHomeCallbackAdapter callback) {
		this.callback = callback;
	}


	/**
	 * Runs on the UI thread, posted by the callback adapter.
	 */
	public void run() {
		callback.activity.onContentReady();
	}
}

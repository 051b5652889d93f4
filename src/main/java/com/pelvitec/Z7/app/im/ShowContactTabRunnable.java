/*
 * When run, selects the first tab of the activity's parent. The parent must be an
 * AbstractFrontActivity, or the cast throws ClassCastException.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.app.widget.AbstractFrontActivity;

class ShowContactTabRunnable implements Runnable {
	
	final ContactListActivity activity;

	ShowContactTabRunnable(ContactListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
        AbstractFrontActivity host = (AbstractFrontActivity) activity.getParent();
        host.selectTabIndex(0);
	}
}

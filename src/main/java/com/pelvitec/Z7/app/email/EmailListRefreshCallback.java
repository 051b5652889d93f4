/*
 * ActionCallback whose execute calls updateMultiselectFooter on the owning email list activity.
 */
package com.pelvitec.Z7.app.email;

class EmailListRefreshCallback implements ActionCallback {

	final EmailListActivity activity;

	EmailListRefreshCallback(EmailListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Updates the multiselect footer
	 */
	public void execute() {
		activity.updateMultiselectFooter();
	}

}

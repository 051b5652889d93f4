/*
 * On click, asks the home activity to ensure an account is ready, passing handler2 and a
 * ProvisioningCallback that holds this listener.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Starts the provisioning if needed
 * 
 *
 */
class EmailHomeClickListener implements View.OnClickListener {
	
	final EmailHomeActivity activity;

	EmailHomeClickListener(EmailHomeActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.ensureAccountReady(activity.handler2, new ProvisioningCallback(this), 0);
		
	}

}

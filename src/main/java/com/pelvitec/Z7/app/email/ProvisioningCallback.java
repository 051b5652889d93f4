/*
 * Result callback held by the home click listener. When the result arrives, it casts it to
 * Z7RemoteService and starts the Provisioning activity for a result with request code 8. The
 * intent uses the home activity's parent as its context and carries isFirst, filter set to 1, and
 * prov_go_to_inbox.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

/**
 * Starts the provisioning
 * 
 *
 */
class ProvisioningCallback implements RemoteResultCallback {
	final EmailHomeClickListener listener;

	ProvisioningCallback(EmailHomeClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Start provisioning
	 */
	public void onResult(Object result) {
		startProvisioning((Z7RemoteService) result);
	}

	/**
	 * Start provisioning activity
	 * 
	 * @param provider Remote provisioning provider
	 */
	public void startProvisioning(Z7RemoteService provider) {
		Intent intent = new Intent(listener.activity.getParent(), Provisioning.class);
		intent.putExtra("isFirst", true);
		intent.putExtra("filter", 1);
		intent.putExtra("prov_go_to_inbox", true);
		listener.activity.startActivityForResult(intent, 8);
	}
}

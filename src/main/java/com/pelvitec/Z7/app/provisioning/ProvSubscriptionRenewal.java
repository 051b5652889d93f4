/*
 * Opens the subscription renewal URL, with a query built by QueryBuilder, in whatever activity
 * handles ACTION_VIEW.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

public class ProvSubscriptionRenewal extends Z7AppBaseActivity {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Uri uri = Uri.parse(getString(R.string.client_on_device_subscription_renewal_url) + "?" + 
				QueryBuilder.buildSubscriptionQuery(this));
		startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 205);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This activity does nothing on its own: once the viewer started with 205 returns, it
		// closes.
		if (requestCode == 205) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}

/*
 * Click handler that starts the ProvUpgrade screen from a home activity. The upgrade type fixed at
 * construction is passed as the "upg_type" extra.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.app.provisioning.ProvUpgrade;

class UpgradeClickListener implements View.OnClickListener {
	
	final AbstractHomeActivity activity;
	final int upgradeType;
	
	UpgradeClickListener(AbstractHomeActivity activity, int type) {
		this.activity = activity;
		this.upgradeType = type;
	}

	@Override
	public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("upg_type", upgradeType);
        // The intent names ProvUpgrade directly, and the extra is set before launch so the started
        // screen can read it.
        intent.setClass(activity, ProvUpgrade.class);
        activity.startActivity(intent);
	}

}

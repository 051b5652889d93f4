/*
 * Receives broadcast results for the upgrade check alarm, casts each one to an Intent and has the
 * UpgradeCheckManager run a check, which also schedules the next check.
 */
package com.pelvitec.contacts;

import android.content.Intent;

import com.pelvitec.Z7.service2.ResultListener;

/**
 * Relays scheduled upgrade checks to the upgrade check manager.
 */
class UpgradeCheckListener implements ResultListener {

	final UpgradeCheckManager owner;
	UpgradeCheckListener(UpgradeCheckManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResult(Object object) {
		onAlarm((Intent)object);
	}
	
	public void onAlarm(Intent intent) {
		owner.performCheck();
	}
}

/*
 * schedule cancels any earlier alarm and creates a pending intent for the
 * "com.pelvitec.client.UpgradeCheck" action. It then registers an UpgradeCheckListener for that
 * action and sets the first alarm delay milliseconds from now. When the alarm fires, performCheck
 * stores the time in shared preferences, re-arms the same pending intent for the configured
 * interval and submits an upgrade check task to the scheduler. Checks therefore repeat until
 * destroy cancels the alarm and unregisters the receiver. schedule must run before performCheck,
 * because pendingCheck is only created there.
 */
package com.pelvitec.contacts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.settings.GeneralSettings;

import java.util.Date;
import java.util.logging.Level;

/**
 * Interacts with scheduling service to queue next upgrade check and relays
 * upgrade check requests to the sync executor.
 */
public class UpgradeCheckManager {

	private PendingIntent pendingCheck;
	
	private BroadcastReceiver checkReceiver;

	private final TaskScheduler taskManager;
	
	private final AlarmRegister platform;
	
	private final GeneralSettings upgradeSettings;
	
	public UpgradeCheckManager(TaskScheduler taskManager, AlarmRegister platform, GeneralSettings settings) {
		this.taskManager = taskManager;
		this.platform = platform;
		this.upgradeSettings = settings;
	}
	
	/**
	 * Registers the receiver for upgrade check alarms and schedules the first check after the given delay.
	 */
	public void schedule(long delay) {

		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "UpgradeCheckManager", "Initial upgrade check delay: " + delay);
        }
		
		// Cancelling first means a second call to schedule replaces the earlier alarm instead of
		// adding another.
		cancelPending();
		
		Intent alarmIntent = new Intent("com.pelvitec.client.UpgradeCheck");

		pendingCheck = platform.createPendingIntent(alarmIntent);
		
		IntentFilter checkListener = new IntentFilter();
		
		checkListener.addAction(alarmIntent.getAction());
		
		checkReceiver = platform.registerReceiver(checkListener, new UpgradeCheckListener(this));	
		
		scheduleAfter(delay);
	}
	
	public void destroy() {
		try {
			
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "UpgradeCheckManager", "onDestroy()");
			}
			
			cancelPending();
			
			Context context = platform.getContext();
			
			// The receiver is unregistered only when a context exists and one was registered;
			// clearing it makes a repeated destroy skip this step.
			if (context != null && checkReceiver != null) {
				context.unregisterReceiver(checkReceiver);
				checkReceiver = null;
			}
			
		} catch (Exception ex) {
			
			// Any exception during teardown is logged here and not rethrown.
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "UpgradeCheckManager", "Exception in onDestroy()", ex);
			}
		}
	}
	
	/**
	 * Performs an upgrade check by sending a task to the executor, and schedules a pending check in the future
	 */
	final void performCheck() {
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "UpgradeCheckManager", "performUpgradeCheck()");
		}
		
		long lastCheckTime = System.currentTimeMillis();
		
		SharedPreferences prefs = UnsharedCommon.getDefaultPrefs();
		
		// commit writes synchronously, so the stored time is saved before the next alarm is set.
		prefs.edit().putLong("upgrade_last_check", lastCheckTime).commit();
		
		//re-set an alarm for the next check
		long delay = UnsharedCommon.getIntegerRes(R.integer.settings_upgrade_check_interval_min);
		
		// The resource interval is in minutes, and 0 selects 25 hours (90,000,000 ms); for
		// example, 60 minutes becomes 60 × 60,000 = 3,600,000 ms.
		if (delay == 0) {
			delay = 25 * 60 * 60 * 1000; // 25 hours
		} else {
			//configured minutes to ms
			delay *= 1000 * 60;
		}
				
		// The next alarm is measured from the same time that was stored as the last check.
		addAlarm(delay, lastCheckTime);
		
		taskManager.submitUpgradeCheck(true, false, false, upgradeSettings, null);
	}
	
	private void cancelPending() {	
		if (pendingCheck != null) {
			platform.cancelAlarm(pendingCheck);
			pendingCheck = null;
		}
	}
	
	private void scheduleAfter(long timeOffset) {
		
		long now = System.currentTimeMillis();
		
		addAlarm(timeOffset, now);
	}
	
	private void addAlarm(long timeOffset, long now) {
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "UpgradeCheckManager"
					, "addAlarmDelayed(" + timeOffset + ", "+ now + ")");
		}
		
		// A negative offset is clamped to zero, so the alarm targets now and never a past time.
		if (timeOffset < 0) {
			timeOffset = 0;
		}

		long target = now + timeOffset;
		
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "UpgradeCheckManager", "Scheduling next upgrade check at " + new Date(target));
		}
	
		// Reuses the pending intent created in schedule, so the alarm reaches the receiver
		// registered there.
		platform.schedule(pendingCheck, target);
	}
	
}

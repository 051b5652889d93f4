/*
 * Reads and writes keepalive and inactivity settings through a SettingResolver, each setting
 * backed by a preference key and a default from an integer resource. Getters pass a fallback of 0
 * or false to resolve and unbox the result, so the resolver must return an Integer or Boolean of
 * the matching type. Setters return the store call's success flag. KeepAliveTimer reads the
 * interval, step, minimum and maximum once, when it is built.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.common.preference.BooleanSetting;
import com.pelvitec.Z7.common.preference.IntSetting;
import com.pelvitec.Z7.common.preference.SecondsSetting;
import com.pelvitec.Z7.common.preference.Setting;
import com.pelvitec.Z7.common.preference.SettingResolver;

import java.util.logging.Level;

public class KeepAliveConfiguration {
	private static final Setting pushEnableTrigger = new BooleanSetting("push_android_enable_trigger", R.integer.push_android_enable_trigger);
	/**
	 * The timed values use SecondsSetting, but nothing here converts units, and KeepAliveTimer
	 * compares interval and step with millisecond clock differences.
	 */
	private static final Setting inactivityTimeout = new SecondsSetting("inactivity_timeout", R.integer.settings_inactivity_timeout);
	private static final Setting inactivityDisconnect = new IntSetting("inactivity_disconnect", R.integer.settings_inactivity_disconnect);
	private static final Setting keepAliveInterval = new SecondsSetting("keepalive", R.integer.settings_keepalive_interval);
	/**
	 * Added to the interval after each successful keepalive while KeepAliveTimer is not holding
	 * and is below its maximum.
	 */
	private static final Setting keepAliveStep = new SecondsSetting("keepalive_step", R.integer.settings_keepalive_interval_step);
	private static final Setting keepAliveIntervalMin = new SecondsSetting("keepalive_interval_min", R.integer.settings_keepalive_interval_min);
	private static final Setting keepAliveIntervalMax = new SecondsSetting("keepalive_interval_max", R.integer.settings_keepalive_interval_max);

	private final SettingResolver settings;

	public KeepAliveConfiguration(SettingResolver settingResolver) {
		super();
		settings = settingResolver;
	}

	public int getInactivityTimeout() {
		return ((Integer) settings.resolve(inactivityTimeout, 0)).intValue();
	}

	public boolean setInactivityTimeout(int seconds) {
		return settings.store(inactivityTimeout, seconds);
	}

	/**
	 * Compares the milliseconds since lastReceived directly with getInactivityTimeout. For
	 * example, lastReceived 40000 ms ago with a timeout value of 30000 gives true, and an elapsed
	 * time exactly equal to the timeout gives false.
	 */
	public boolean shouldCloseConnection(long lastReceived) {
		long elapsed = System.currentTimeMillis() - lastReceived;
		int timeout = getInactivityTimeout();

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "KeepaliveConfiguration", "shouldConnectionBeClosed " + elapsed + " > " + timeout);
		}

		return elapsed > timeout;
	}

	public boolean isPushEnabled() {
		return ((Boolean) settings.resolve(pushEnableTrigger, false)).booleanValue();
	}

	public int getKeepAliveInterval() {
		return ((Integer) settings.resolve(keepAliveInterval, 0)).intValue();
	}

	public boolean setKeepAliveInterval(int interval) {
		return settings.store(keepAliveInterval, interval);
	}

	public int getKeepAliveStep() {
		return ((Integer) settings.resolve(keepAliveStep, 0)).intValue();
	}

	public int getKeepAliveIntervalMin() {
		return ((Integer) settings.resolve(keepAliveIntervalMin, 0)).intValue();
	}

	public boolean setKeepAliveIntervalMin(int interval) {
		return settings.store(keepAliveIntervalMin, interval);
	}

	public int getKeepAliveIntervalMax() {
		return ((Integer) settings.resolve(keepAliveIntervalMax, 0)).intValue();
	}

	public boolean setKeepAliveIntervalMax(int interval) {
		return settings.store(keepAliveIntervalMax, interval);
	}

}

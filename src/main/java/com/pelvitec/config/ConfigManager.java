package com.pelvitec.config;

import android.os.Handler;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.connection.KeepAliveConfiguration;
import com.pelvitec.connection.validation.MsisdnSettings;
import com.pelvitec.contacts.ClientCore;

import java.util.logging.Level;

/**
 * Dynamic configuration: asks the relay for this instance's brand settings (2/33; the 2/34 reply
 * comes to handleArgs), keeps what it got and tells the callback whether anything changed. A new
 * request is due once a day.
 */
public class ConfigManager {
	private static final long UPDATE_INTERVAL = 24L * 60 * 60 * 1000;

	final ConfigCallback callback;
	private final ClientCore clientCore;
	private final Handler handler;

	private IntArrayMap config = new IntArrayMap();
	private IntArrayMap received;
	private long updatedAt;
	private boolean requesting;

	public ConfigManager(ClientCore clientCore, Handler handler, ConfigCallback callback, MsisdnSettings settings,
			KeepAliveConfiguration keepAlive) {
		this.clientCore = clientCore;
		this.handler = handler;
		this.callback = callback;
	}

	/** True when a configuration request is due and none is under way. */
	public boolean isPending() {
		return !requesting && System.currentTimeMillis() - updatedAt >= UPDATE_INTERVAL;
	}

	/** True when no request is waiting for its reply, so the next one may be scheduled. */
	public boolean isReady() {
		return !requesting;
	}

	public void start() {
		requesting = true;
		ResultCode rc = clientCore.getSyncScheduler().requestBrandSettings(Integer.valueOf(-1),
				clientCore.getServerInfo().getBrandId());
		if (ResultCode.isError(rc)) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "DynamicConfigurationManager", "brand settings request failed: " + rc);
			}
			requesting = false;
			callback.onConfigFailed();
		}
	}

	public void cancel() {
		requesting = false;
	}

	/** The 2/34 reply; it is applied on the manager's handler thread. */
	public void handleArgs(IntArrayMap args) {
		requesting = false;
		handler.post(new ConfigTask(this, args));
	}

	/** Takes the settings of a successful reply; true when they differ from the ones in use. */
	boolean applyConfig(IntArrayMap args) {
		IntArrayMap newConfig = args.copy();
		newConfig.remove(1);
		received = newConfig;
		return !newConfig.toString().equals(config.toString());
	}

	void commitConfig() {
		if (received != null) {
			config = received;
			received = null;
		}
		updatedAt = System.currentTimeMillis();
	}

	/** The relay has no dynamic configuration: the built-in settings stay. */
	void fallbackConfig() {
		received = null;
		updatedAt = System.currentTimeMillis();
	}

	/** Milliseconds until the next configuration request. */
	public Long getConfigUpdateTime() {
		return Long.valueOf(Math.max(0, updatedAt + UPDATE_INTERVAL - System.currentTimeMillis()));
	}
}

/*
 * Processes a configuration response held in an IntArrayMap. On a successful result code it
 * applies and commits the configuration through ConfigManager, then reports whether anything
 * changed. Otherwise it logs the result, falls back when the server returns error code 0x1C, and
 * reports failure. Any exception, including one thrown while applying, is logged and reported as a
 * failure.
 */
package com.pelvitec.config;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

import java.util.logging.Level;

class ConfigTask implements Runnable {
	final IntArrayMap transport;
	final ConfigManager connection;

	ConfigTask(ConfigManager connection, IntArrayMap transport) {
		this.connection = connection;
		this.transport = transport;
	}

	@Override
	public void run() {
		try {
			// Slot 1 of the transport map carries the server's error; a missing entry is treated as
			// ResultCode.NONE, which counts as success.
			Address templateAddress = transport.getQuad(1);

			ResultCode configResult = templateAddress != null ? templateAddress.getResult() : ResultCode.NONE;

			if (ResultCode.isSuccess(configResult)) {
				// The return value of applyConfig becomes the hasChanged flag, and commitConfig
				// runs after it whatever that value is.
				boolean configApplied = connection.applyConfig(transport);

				connection.commitConfig();

				connection.callback.onConfigResult(configApplied);
			} else {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "DynamicConfigurationManager", "failed to get instance brand settings from server, result=" + configResult);
				}

				// Only error code 0x1C, the case logged as the server not supporting dynamic
				// configuration, triggers fallbackConfig. Every other failure just reports
				// onConfigFailed.
				if (ResultCode.isError(configResult) && ResultCode.getErrorCode(configResult) == 0x1C) {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "DynamicConfigurationManager", "Server doesn't support getting dynamic configuration");
					}

					connection.fallbackConfig();
				}

				connection.callback.onConfigFailed();
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "DynamicConfigurationManager", "configReceived", e);
			}
			connection.callback.onConfigFailed();
		}
	}
}

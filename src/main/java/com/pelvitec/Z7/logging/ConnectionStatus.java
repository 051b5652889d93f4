/*
 * Ten connection states, each paired with the string resource for its settings message; the
 * resource id is fixed at construction and read through the messageResId field.
 */
package com.pelvitec.Z7.logging;

import com.pelvitec.Z7.R;

/**
 * Connection status type.
 */
public enum ConnectionStatus 
{
	CONNECTED(R.string.settings_connection_status_connected),
	TRIGGERS(R.string.settings_connection_status_waiting_for_trigger),
	BATTERY_LOW(R.string.settings_connection_status_not_connected_low_power),
	ROAMING(R.string.settings_connection_status_not_connected_roaming),
	NO_CONNECTION(R.string.settings_connection_status_not_connected),
	QUIET_TIME(R.string.settings_connection_status_not_connected_until),
	PAUSED(R.string.settings_connection_status_paused),
	FORCED_UPGRADE(R.string.settings_connection_status_forced_upgrade),
	/**
	 * MANUAL_DISCONNECTION and SILENT_DISCONNECTION reuse NO_CONNECTION's message, so messageResId
	 * alone cannot tell these states apart.
	 */
	MANUAL_DISCONNECTION(R.string.settings_connection_status_not_connected),
	SILENT_DISCONNECTION(R.string.settings_connection_status_not_connected);

	public int messageResId;
	ConnectionStatus(int messageResId)
	{
		this.messageResId = messageResId;
	}
}

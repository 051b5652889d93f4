/*
 * Supplies the settings and connector that EasSessionImpl captures when it is built.
 */
package com.pelvitec.eas.http;

import com.pelvitec.activesync.ActiveSyncConnectionInfo;

public interface EasConnectorContext {

	public ActiveSyncConnectionInfo getSettings();

	public EasConnector getConnector();

}

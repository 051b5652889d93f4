/*
 * Receives a configuration fetch outcome: failure, or whether settings changed.
 */
package com.pelvitec.config;

public interface ConfigCallback {
	public void onConfigFailed();

	public void onConfigResult(boolean hasChanged);
}

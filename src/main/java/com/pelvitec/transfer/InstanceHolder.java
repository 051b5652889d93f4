/*
 * Holds a DefaultChunkTrackerFactory created at class initialization; instances cannot be made.
 */
package com.pelvitec.transfer;

class InstanceHolder {

	static final DefaultChunkTrackerFactory instance = new DefaultChunkTrackerFactory();

	private InstanceHolder() {
	}
}

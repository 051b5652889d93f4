/*
 * Declares one callback, onTimeout, which implementations may let throw IOException.
 */
package com.pelvitec.provisioning;

import java.io.IOException;

public interface TimeoutListener {

	void onTimeout() throws IOException;

}

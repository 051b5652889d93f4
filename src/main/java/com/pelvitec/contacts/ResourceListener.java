/*
 * Callback pair telling a client whether each requested resource became ready or failed.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.common.resources.Z7ResourceId;

public interface ResourceListener {
	void onResourceReady(Z7ResourceId id);
	void onResourceFailed(Z7ResourceId id);
}

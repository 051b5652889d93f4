/*
 * Receives download progress as a percentage together with the total byte length.
 */
package com.pelvitec.e.task;

public interface ProgressCallback {

	void onProgress(int percent, int total);
	
}

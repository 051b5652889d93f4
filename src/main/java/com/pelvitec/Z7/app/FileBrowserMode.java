/*
 * Enumerates the three modes the file browser can run in.
 */
package com.pelvitec.Z7.app;

enum FileBrowserMode {
	FILE_INSERTION,
	FILE_SELECTION,
	MULTIPLE_FILE_SELECTION
}

/*
 * Forwards each received-byte and content-length pair unchanged to the owning download's listener.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.e.task.ProgressCallback;

class DownloadProgressListener implements ProgressCallback {

	final AttachmentDownloader owner;

	DownloadProgressListener(AttachmentDownloader owner) {
		this.owner = owner;
	}

    @Override
    public void onProgress(int received, int contentLength) {
    	owner.listener.onProgress(received, contentLength);
    }

}

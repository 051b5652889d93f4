/*
 * Passes a download task's outcome to the owner's listener, then removes the owner from the active
 * list so that part can be started again.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.e.task.TaskListener;

import java.util.logging.Level;

class DownloadCallbacks implements TaskListener {

	final AttachmentDownloader owner;

	DownloadCallbacks(AttachmentDownloader owner) {
		this.owner = owner;
	}

	@Override
	public void onComplete() {
        if (Z7Logger.isLoggable(Level.FINE)) { Z7Logger.log(Level.FINE, "EASAttachmentDownloader", "Download canceled: " + owner.file.getName()); };
        // Note the pairing as written: onComplete calls onCancel.
        owner.listener.onCancel();
        owner.removeFromActive();
	}

	@Override
	public void onError(EasException error) {
        // The stack trace is logged only at FINE; the listener gets no details of the error.
        if (Z7Logger.isLoggable(Level.FINE)) { Z7Logger.logThrown(Level.FINE, "EASAttachmentDownloader", "Download failed: " + owner.file.getName(), error); };
        owner.listener.onFailed();
        owner.removeFromActive();
    }

	@Override
	public void onResult(Object result) {
        if (Z7Logger.isLoggable(Level.FINE)) { Z7Logger.log(Level.FINE, "EASAttachmentDownloader", "Download finished: " + owner.file.getName()); };
        // The listener is told before removal, so during this callback the part still counts as
        // active and a restart from inside it is dropped.
        owner.listener.onComplete();
        owner.removeFromActive();
    }

}

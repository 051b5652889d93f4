/*
 * Receives transfer events for one attachment upload record and writes them back through the
 * manager that started it. Cancel, failure and completion each drop the record from activeUploads,
 * and only completion writes status 4. Progress writes status 3 with the reported progress as the
 * offset.
 */
package com.pelvitec.Z7.service.upload;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.transfer.TransferListener2;

import java.util.logging.Level;

class UploadTransferListener implements TransferListener2 {
    /**
     * The upload manager that started this transfer
     */
    final AttachmentUploadManager caller;
    
    /**
     * The upload record id this transfer is assigned to
     */
    private final int recordId;
    
    

	public UploadTransferListener(final AttachmentUploadManager caller, int recordId) {
		this.caller = caller;
		this.recordId = recordId;
	}

	@Override
	public void onCancel() {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ANUploadManager", "transfer canceled for recordId: " + recordId);
		caller.activeUploads.remove(recordId);
	}

	@Override
	public void onFailed() {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ANUploadManager", "transfer failed for recordId: " + recordId);
		// Unlike onComplete, this does not set status 4.
		caller.activeUploads.remove(recordId);
	}

	@Override
	public void onComplete() {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ANUploadManager", "transfer finished for recordId: " + recordId);
		caller.activeUploads.remove(recordId);
		caller.updateStatus(4, recordId);
	}

    @Override
    public void onProgress(int progress, int totalSize) {
		// totalSize is not stored; only progress becomes the offset, so progress 4096 of 10000
		// stores offset 4096.
		caller.updateStatusAndOffset(3, recordId, progress);
	}
}

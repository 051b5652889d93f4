/*
 * Queues a mail's attachments for upload and starts uploads one record at a time from rows in the
 * attachment content provider. uploadAttachments stores the serialized item, status 2 and a
 * running position on each eligible row, calling startNextUpload after each. startNextUpload scans
 * rows at status 2 (also 3 after errors), rebuilds the item, finds the matching attachment in the
 * stored message and starts an AutoUploader. UploadTransferListener then writes status 3 with the
 * offset on progress and 4 on completion, while resetAttachmentStatus returns a mail's rows to 0.
 */
package com.pelvitec.Z7.service.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.transfer.AutoUploader;
import com.pelvitec.transfer.StreamChunkerFactory;
import com.pelvitec.transfer.StreamSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public final class AttachmentUploadManager {


    /**
     * The columns read from the attachment upload records
     */
    public static final String[] columns = new String[]{
        "_id",
        "status",
        "offset",
        "size",
        "pos",
        "email_id",
        "file_name",
        "bb",
        "uri"
    };

    private final ClientCore provider;
    
    /**
     * Maps upload record ids to running uploads
     */
    final HashMap activeUploads = new HashMap();
    
    public AttachmentUploadManager(ClientCore core) {
		provider = core;
	}
    
    public void uploadAttachments(SyncItemIdentifier item, Account2 account) {
		String[] selectionArgs = new String[] { (String.valueOf(item.getNativeId())) };
		ContentResolver cr = Z7App.getInstance().getContentResolver();
		// Only this mail's rows that have a uri and a status below 4 other than 1 are taken, so
		// rows at status 1 or at 4 and above are left alone.
		final Cursor cursor = cr.query(AttachmentContract.attachmentsUri, columns,
						"email_id=? AND status<4 AND status<>1 AND uri not null",
						selectionArgs, null);
		if (cursor != null) {
			try {
				if (Z7Logger.isLoggable(Level.FINE))
					Z7Logger.log(Level.FINE, "ANUploadManager", "uploadAttachments, mailId=" + item.getNativeId() + " count=" + cursor.getCount() + "; account: " + account);

				if (cursor.moveToFirst()) {
					ContentValues cv = new ContentValues();
					// The same ContentValues is reused for every row and only pos changes, so each
					// row gets the serialized item, status 2 and its 0-based position in cursor
					// order; three rows get pos 0, 1 and 2.
					cv.put("bb", provider.getDbHelper().serialize(item));
					cv.put("status", Integer.valueOf(2));
					int pos = 0;
					while (!cursor.isAfterLast()) {
						cv.put("pos", Integer.valueOf(pos));
						int n = cr.update(AttachmentContract.attachmentsUri, cv, "_id=" + cursor.getInt(0), null);
						if (Z7Logger.isLoggable(Level.FINEST))
							Z7Logger.log(Level.FINEST, "ANUploadManager", "updated SyncItem for attachment at " + n);
						cursor.moveToNext();
						// start uploading while the records are queued
						startNextUpload(false);
						pos++;
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop, so later rows stay unqueued, and is only logged;
				// the finally block still closes the cursor.
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.logThrown(Level.SEVERE, "ANUploadManager", "uploadAttachments", e);
			} finally {
				cursor.close();
			}
		}
	}

    /**
     * Sets status 0 and clears offset and bb for every row of the mail, so uploadAttachments can
     * select and queue them again.
     */
    public void resetAttachmentStatus(SyncItemIdentifier item) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ANUploadManager", "Reset attachments status for mail id=" + item.getIntId2());
		ContentValues cv = new ContentValues();
		cv.put("status", 0);
		cv.putNull("offset");
		cv.putNull("bb");
		Z7App.getInstance().getContentResolver().update(AttachmentContract.attachmentsUri, cv, "email_id=" + item.getNativeId(), null);
	}

	/**
	 * Synchronized so that concurrent calls on this manager do not scan and start uploads at the
	 * same time. With hadErrors true, rows already at status 3 are considered as well as queued
	 * ones.
	 */
	private synchronized void startNextUpload(boolean hadErrors) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ANUploadManager", "nextUpload()");
		final Cursor cursor = Z7App.getInstance().getContentResolver().query(
							AttachmentContract.attachmentsUri, 
							columns, 
							hadErrors ? "status=2 OR status=3"
									: "status=2", 
							null, 
							null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					while (true) {
						final int recordId = cursor.getInt(0);
						final AutoUploader params = (AutoUploader) activeUploads.get(recordId);
						if (params == null) {
							final String uriString = cursor.getString(8);
							final String fileName = cursor.getString(6);
							final byte[] bbkey = cursor.getBlob(7);
							if (Z7Logger.isLoggable(Level.INFO))
								Z7Logger.log(Level.INFO, "ANUploadManager", "nextUpload " + fileName);
							SyncItemIdentifier item = null;
							try {
								// If the blob fails to deserialize, the error is logged and item
								// stays null, so the row is skipped.
								item = (SyncItemIdentifier) provider.getDbHelper().deserialize(bbkey);
							} catch (Exception e) {
								if (Z7Logger.isLoggable(Level.SEVERE))
									Z7Logger.logThrown(Level.SEVERE, "ANUploadManager", "nextUpload", e);
							}

							if (uriString != null && item != null) {
								// now retrieve attachment from email
								final Account2 account = provider.getAccountStore().getAccount(item.getExtraId());
								if (account != null) {
									final short itemType = item.getItemType();									
									SyncMapDataStore dataStore = account.getDataStore().getSyncStore(itemType);
									FolderIdentifier[] sr = new FolderIdentifier[1];
									SyncItemData[] sid = new SyncItemData[1];
									// The stored message is loaded through the item's sync store:
									// its map entry gives the local id for the folder lookup and
									// the native key for sendMessageBatch, which fills sid[0]
									// through the one-slot array.
									SyncMapItem item2 = dataStore.findMapItem(item);
									dataStore.getFolderIdentifier(item2.getLocalId(), sr);
									dataStore.sendMessageBatch(sr[0], item2.getNativeKey(), sid);
									if (sid[0] != null) {
										ArrayList a = sid[0].getAttachments();
										SyncAttachment sa = null;
										boolean found = false;
										// Scans from the last attachment backwards, so when two
										// share the file name, the later one is used.
										for (int i = a.size() - 1; i >= 0; i--) {
											sa = (SyncAttachment) a.get(i);
											if (sa.getFileName().equals(fileName)) {
												found = true;
												break;
											}
										}
										if (found) {
											// now we are all set to upload the file to server!											
											final int length = cursor.getInt(3);
											try {
												if (Z7Logger.isLoggable(Level.INFO))
													Z7Logger.log(Level.INFO, "ANUploadManager", "Uploading attachment: " + sa + " filename:" + sa.getFileName() + " size:" + length);

												final StreamSource ss = new StreamSource(uriString);
												final AutoUploader start = new AutoUploader(recordId, sa, account, item, ss, StreamChunkerFactory.getInstance(), null);
												start.setListener(new UploadTransferListener(this, recordId));
												// Status 3 is written before start, so a later scan
												// without errors no longer selects this row.
												updateStatus(3, recordId);
												start.start();
											} catch (Exception e) {
												if (Z7Logger.isLoggable(Level.SEVERE))
													Z7Logger.logThrown(Level.SEVERE, "ANUploadManager", "nextUpload", e);
											}
											// Returns after the first matching row even when
											// starting threw, so one call starts at most one
											// upload.
											return;
										}
									}
								}
							}
						}
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
				if (Z7Logger.isLoggable(Level.FINEST))
					Z7Logger.log(Level.FINEST, "ANUploadManager", "no attachments left to process.");
			} finally {
				cursor.close();
			}
		}
	}

    /**
     * An offset of -1 leaves the stored offset unchanged.
     */
    void updateStatus(int newStatus, int recordId) {
		updateStatusAndOffset(newStatus, recordId, -1);
	}

    void updateStatusAndOffset(int newStatus, int recordId, int offset) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "ANUploadManager", "setStatus: " + newStatus + "; offset: " + offset + "; recordId: " + recordId);

		final ContentValues cv = new ContentValues();
		cv.put("status", newStatus);
		if (offset != -1)
			cv.put("offset", offset);
		Z7App.getInstance().getContentResolver().update(AttachmentContract.attachmentsUri, cv, "_id=" + recordId, null);
	}
}

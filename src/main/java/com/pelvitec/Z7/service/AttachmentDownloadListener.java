/*
 * Tracks one attachment download, identified by message id and position, and mirrors each transfer
 * event into that attachment's provider row, the connection registry and a posted service
 * callback. onProgress stores the latest percentage in lastProgress, and the terminal callbacks
 * reuse it. On completion, failure or cancel, files[0] is closed unless the transfer is streamed.
 * Failure and cancel also delete the target file. Completion either records a content URI for the
 * file or hands it to a media scan.
 */
package com.pelvitec.Z7.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.transfer.TransferListener2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

class AttachmentDownloadListener implements TransferListener2 {

    final ServiceAdapter adapter;
    final int messageId;
    final int position;
    final File file;
    final boolean streamed;
    /**
     * Holds the open target file in slot 0 for non-streamed transfers; the terminal callbacks
     * close it and never touch the array when streamed is true.
     */
    final RandomAccessFile[] files;
    /**
     * Last percentage seen by onProgress; it stays 0 if the transfer ends before any progress
     * arrives.
     */
    private int lastProgress;

    AttachmentDownloadListener(ServiceAdapter adapter, int messageId, int position, File file, boolean streamed, RandomAccessFile[] files) {
        this.adapter = adapter;
        this.messageId = messageId;
        this.position = position;
        this.file = file;
        this.streamed = streamed;
        this.files = files;
        lastProgress = 0;
    }

    @Override
    public void onProgress(int totalSize, int progress) {

        // progress is a percentage. It is stored so that onComplete, onFailed and onCancel can
        // report the last value.
        lastProgress = progress;

        // Convert progress % into amount of bytes processed so far.
        int totalOut = progress * totalSize / 100;

        // Status 7 is written on each progress step, 5 from onComplete, and 6 from onFailed and
        // onCancel.
        updateStatus(totalOut, progress, 7);
        // The registry is notified only after the row update. The byte count multiplies before
        // dividing: totalSize 2000 at 25% gives 25*2000/100 = 500, whereas 25/100 first would
        // truncate to 0.
        adapter.service.connectionRegistry.notifyAttachmentChanged(messageId, position);

        Bundle bundle = new Bundle();
        // downloadProgress carries the byte count computed above, not the percentage.
        bundle.putInt("downloadProgress", totalOut);
        bundle.putInt("messageId", messageId);
        bundle.putInt("position", position);
        CallbackDispatcher.postServiceCallback(new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS.getId(), bundle));
    }

    @Override
    public void onComplete() {

        final Context context = Z7App.getInstance();
        final String filePath = file.getAbsolutePath();
        final String privateDir = context.getFileStreamPath("").getAbsolutePath();

        // Files whose absolute path starts with privateDir get a content URI written into their
        // attachment row; files anywhere else go to a MediaScanListener, which connects and scans
        // on its own.
        if (filePath.startsWith(privateDir)) {
            final ContentValues values = new ContentValues();
            // Only the scheme and authority change; the file's absolute path stays as the URI
            // path.
            final Uri targetUri = Uri.fromFile(file).buildUpon().scheme(ContentResolver.SCHEME_CONTENT).authority("com.pelvitec.provider.file").build();
            values.put("uri", targetUri.toString());
            // Same row selector as updateStatus: message id plus attachment position.
            final String where = "email_id=" + messageId + " AND pos=" + position;
            adapter.service.getContentResolver().update(AttachmentContract.attachmentsUri, values, where, null);
        } else {
            // Media scan new files.
            new MediaScanListener(adapter, adapter.service, file);
        }

        // Close the file
        if (!streamed) {
            // A close failure is only logged, so the status update and the finished callback below
            // still happen.
            try {
                files[0].close();
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Failed closing target random access file");
                }
            }
        }

        // Offset and size both take the last percentage from onProgress.
        updateStatus(lastProgress, lastProgress, 5);
        adapter.service.connectionRegistry.notifyAttachmentChanged(messageId, position);

        Bundle bundle = new Bundle();
        bundle.putInt("messageId", messageId);
        bundle.putInt("position", position);
        CallbackDispatcher.postServiceCallback(new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED.getId(), bundle));
    }

    @Override
    public void onFailed() {

        // Offset is reset to 0 while size keeps the last percentage; the registry then hears both
        // a stop and a failure, in that order.
        updateStatus(0, lastProgress, 6);
        adapter.service.connectionRegistry.onAttachmentDownloadStopped(messageId, position);
        adapter.service.connectionRegistry.onAttachmentDownloadFailed(messageId, position);

        // Close the file
        if (!streamed) {
            try {
                files[0].close();
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Failed closing target random access file");
                }
            }
        }

        // Delete the file
        if (!file.delete()) {
            // File.delete returns false when, for example, the file does not exist; that case is
            // only logged and the failed callback is still posted.
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Failed to delete failed transfer");
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("messageId", messageId);
        bundle.putInt("position", position);
        CallbackDispatcher.postServiceCallback(new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED.getId(), bundle));
    }

    /**
     * Same as onFailed, but without onAttachmentDownloadFailed, and it posts DOWNLOAD_CANCELLED.
     */
    @Override
    public void onCancel() {

        // Unlike onFailed, the registry gets only the stop notification here.
        updateStatus(0, lastProgress, 6);
        adapter.service.connectionRegistry.onAttachmentDownloadStopped(messageId, position);

        // Close the file
        if (!streamed) {
            try {
                files[0].close();
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Failed closing target random access file");
                }
            }
        }

        // Delete the file
        if (!file.delete()) {
            // A failed delete is only logged before the cancelled callback goes out.
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Failed to delete failed transfer");
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("messageId", messageId);
        bundle.putInt("position", position);
        CallbackDispatcher.postServiceCallback(new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED.getId(), bundle));
    }

    /**
     * Writes offset, size and status into every attachments row matching this message id and
     * position; when nothing matches, the row count of 0 shows only in the FINEST log.
     */
    private void updateStatus(int offset, int size, int status) {
        ContentValues values = new ContentValues();
        values.put("offset", offset);
        values.put("size", size);
        values.put("status", status);
        String where = "email_id=" + messageId + " AND pos=" + position;
        int ok = adapter.service.getContentResolver().update(AttachmentContract.attachmentsUri, values, where, null);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter",
                    "Updated offset for " + ok + " records in Attachments (msgId=" + messageId
                            + " pos=" + position + " offset=" + offset + " size=" + size + ")");
        }
    }
}

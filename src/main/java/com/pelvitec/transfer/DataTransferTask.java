/*
 * Runs a ranged download for one scheduler Task and feeds each reply back into that task.
 * startDownload reads the item, offset, size and content type from the task's slots, builds an
 * identifier map, and sends a range request after registering itself as a DownloadListener on the
 * account's TransferService. Every callback that accepts an event unregisters the listener through
 * release, and the chunk callbacks first drop events whose identifier differs. A received chunk is
 * written to the task's output stream, the task's offset and total slots are updated, and the task
 * is finished and resubmitted while data remains. A failed chunk either ends the task, reports an
 * error to the user, or finishes the task as pending and queues it again.
 */
package com.pelvitec.transfer;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskStatus;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

public class DataTransferTask implements DownloadListener {

    /**
     * Service that carries the range and cancel requests and delivers the callbacks to this
     * listener.
     */
    private TransferService downloader;
    /**
     * Map sent with every range and cancel request; the chunk callbacks compare their identifier
     * to it with equals.
     */
    private IntArrayMap identifier;
    /**
     * Scheduler id of the task being served; 0 until startDownload sets it, and looked up again in
     * each chunk callback.
     */
    private int taskToken = 0;
    private final TaskScheduler downloadManager;

    private DataTransferTask(TaskScheduler downloadManager,
                             TransferService downloader, IntArrayMap identifier) {
        this.downloadManager = downloadManager;
        this.downloader = downloader;
        this.identifier = identifier;
    }

    /**
     * Reads the item from slot 14, the offset from slot 4, the size from slot 5 (both default 0)
     * and the content type from slot 16 (default text/plain), then requests that range through the
     * handler for type 256. The result of requestChunk is returned as is; a failure is only
     * logged.
     */
    public static ResultCode startDownload(Task task) {
        Account2 account = task.getAccount();
        TaskScheduler downloadManager = account.getTaskScheduler();

        PartialSyncDataInfo dataInfo = (PartialSyncDataInfo) task.get2(13);
        SyncMessage itemIdentifier = (SyncMessage) task.get2(14);

        int offset = task.getInt(4, 0);
        int size = task.getInt(5, 0);

        String contentType = task.getStringOrDefault(16, "text/plain");

        TransferService downloader = account.getSyncAdapter().getOrCreateHandler((short) 256, (byte) account.accountId, account.getConnection().getAddress());
        // One-element out-parameter read back as ids[0] after lookupItemId; it stays 0 if the
        // lookup does not set it.
        int[] ids = new int[1];
        account.getServiceTask((short) 256).getConfig().lookupItemId(itemIdentifier, ids);

        IntArrayMap identifier = new IntArrayMap();
        identifier.put(ResultCodes.KEY_SYNC_ID, ids[0]);
        identifier.put(ResultCodes.KEY_CONTENT_TYPE, contentType);

        DataTransferTask dlTask =
                new DataTransferTask(downloadManager, downloader, identifier);
        // Set before requestChunk, so callbacks that arrive for this request find the right task.
        dlTask.taskToken = task.getTaskId();

        ResultCode resultCode = dlTask.requestChunk(offset, size);

        if (ResultCode.isFailure(resultCode) &&
                Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "SDDataTransfer",
                    "Download request failed: " + resultCode);
        }

        return resultCode;
    }

    /** A mail body comes as one range download. */
    public static ResultCode downloadMailBody(Task task) {
        return startDownload(task);
    }

    /**
     * Registers this object before sending, so the reply reaches its callbacks; whichever callback
     * accepts the reply removes it again through release.
     */
    public ResultCode requestChunk(int offset, int size) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "Requesting data chunk, offset:"
                + offset + " size:" + size);
        }
        downloader.addDownloadListener(this);
        return downloader.sendRange(identifier, offset, size);
    }

    public void cancel() {
        downloader.cancelTransfer(identifier);
    }

    @Override
    public void onChunkDownloaded(Object ident, int off, byte[] data, int totalLength, boolean lastChunk) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "chunkDownloaded, identifier: " + ident);
        }

        // Events for another identifier are ignored and leave this listener registered.
        if (!ident.equals(identifier))
        {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "SDDataTransfer", "chunkDownloaded, wrong identifier, skipping.");
            }
            return;
        }

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "SDDataTransfer",
                    "chunkDownloaded for taskToken:" + taskToken);
        }

        // A null chunk counts as zero bytes, so the stored offset does not move.
        int dataLen = (data == null) ? 0 : data.length;

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "Chunk downloaded: last?"
                    + lastChunk + "  offset:" + off + " + data:" + dataLen
                    + " = " + (off + dataLen) + "/" + totalLength);
        }

        // Unregistered before the task is touched, so this object handles no more events after
        // this one.
        release();

        // The task finishes as SUCCESS only on a chunk marked last; any other chunk finishes it as
        // PENDING.
        ResultCode code = (lastChunk) ? ResultCode.SUCCESS : ResultCode.PENDING;

        Task task = null;
        TaskScheduler manager = downloadManager;
        task = manager.getTask(taskToken);
        // A task no longer known to the scheduler means the chunk is dropped without writing.
        if (task == null) {
            return;
        }
        // if task was canceled, ignore and return
        if (task.getStatus() == TaskStatus.CANCELED) {
            return;
        }

        // write output
        OutputStream target = (OutputStream) task.get2(6);
        if (target != null && data != null) {
            try {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "SDDataTransfer", "Writing downloaded data to output stream");
                }

                // A failed write ends the task as failed, since the output would lack this chunk.
                target.write(data);

                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "SDDataTransfer", " ... done writing");
                }

            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.logThrown(Level.WARNING, "SDDataTransfer", "Writing downloaded chunk failed", e);
                }
                // Canceled and finished as FAILED, and returns before the resubmit below.
                task.cancel();
                manager.finishTask(task, ResultCode.FAILED);
                return;
            }
        }

        // Slot 4 becomes the end of this chunk: offset 4096 plus 4096 bytes stores 8192; slot 11
        // stores the total length.
        task.put(4, off + dataLen);
        task.put(11, totalLength);

        manager.finishTask(task, code);

        // Example: total 10000, offset 4096, 4096 bytes, lastChunk false gives PENDING and a
        // resubmit; even a chunk marked last is resubmitted if 8192 < 10000. Mail-body tasks are
        // never resubmitted here.
        if (task.getType() != TaskType.DOWNLOAD_MAIL_BODY && (!lastChunk || (off + dataLen < totalLength))) {
            // download not finished yet
            manager.submit(task);
        }
    }

    @Override
    public void onChunkFailed(Object ident, int off, int length, Address error) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "chunkDownloadFailed, identifier: " + ident);
        }

        if (!ident.equals(identifier))
        {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "SDDataTransfer", "chunkDownloadFailed, wrong identifier, skipping.");
            }
            return;
        }

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "SDDataTransfer",
                    "chunkDownloadFailed for taskToken:" + taskToken);
        }

        release();

        ResultCode resultCode = error.getResultCode();

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "SDDataTransfer", "Chunk download failed at offset:" + off
                    + " size:" + length + " with error " + error);
        }

        Task task = null;
        TaskScheduler manager = downloadManager;

        task = manager.getTask(taskToken);

        // task is gone or canceled: cancel the transfer
        if (task == null || task.getStatus() == TaskStatus.CANCELED) {
            // Sends cancelTransfer for this identifier, since no live task is waiting for the
            // data.
            cancel();
            return;
        }

        Account2 account = task.getAccount();
        ErrorCodes errorCode = (error != null) ? error.getErrorCode() : null;
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "SDDataTransfer", "chunkDownloadFailed: " + error + " / code: " + errorCode);
        }

        manager = downloadManager;
        // A mail body reported NOT_AVAILABLE ends the task with the error's result code and no
        // user message.
        if ((task.getType() == TaskType.DOWNLOAD_MAIL_BODY) &&
                ErrorCodes.NOT_AVAILABLE.equals(errorCode)) {
            //download failed - send answer to caller
            task.cancel();
            manager.finishTask(task, resultCode);
        } else if (account.accountStatus != 4 &&
                !ErrorCodes.NOT_AVAILABLE.equals(errorCode) &&
                !ErrorCodes.NOT_SUPPORTED.equals(errorCode) &&
                account.getConnection().isOnline()) {
            // Reached when the account status is not 4, the connection is online and the error
            // code is neither NOT_AVAILABLE nor NOT_SUPPORTED.
            task.cancel();
            // INTERNAL_ERROR shows a fixed string resource; any other code is passed to
            // sendErrorCode.
            if (ErrorCodes.INTERNAL_ERROR.equals(error.getErrorCode())) {
                CallbackDispatcher.getInstance().sendSimpleMessage(R.string.download_failed_internal_error_message);
            } else {
                CallbackDispatcher.getInstance().sendErrorCode(error.getErrorCode());
            }
            manager.finishTask(task, resultCode);
        } else {
            //add to retriables
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "SDDataTransfer", "ChunkDownload added to retriables");
            }

            // Reached when offline, when the account status is 4, on NOT_SUPPORTED, or on
            // NOT_AVAILABLE for a task that is not a mail body; slot 10003 is cleared before the
            // task is finished as PENDING and submitted again.
            task.put(10003, null);
            manager.finishTask(task, ResultCode.PENDING);
            manager.submit(task);
        }
    }

    @Override
    public void onCanceled(Object ident) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "downloadCanceled");
        }
        release();
    }

    @Override
    public void onCancelFailed(Object ident, Address error) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "downloadCancelFailed, error=" + error);
        }
        release();
    }

    @Override
    public void onInfoDownloaded(Object ident, int size, Object info) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "infoDownloaded");
        }
        release();
    }

    @Override
    public void onInfoFailed(Object ident, Address error) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDDataTransfer", "infoDownloadFailed, error=" + error);
        }
        release();
    }

    /**
     * Detaches this object from the TransferService; downloader is null-checked before the call.
     */
    void release() {
        if (downloader != null) {
            downloader.removeDownloadListener(this);
        }
    }
}

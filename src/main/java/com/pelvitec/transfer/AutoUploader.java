/*
 * Uploads one attachment in chunks through the task scheduler. start registers this object as an
 * upload listener on the transfer service and schedules an info task. When the service reports
 * ready, chunks from the chunker go out as scheduler tasks, and requestNextChunk sends only while
 * fewer than four are pending. Each acknowledged chunk advances the chunker and the progress, and
 * the upload finishes once the chunker has none left and none await a reply. Service callbacks are
 * re-posted to the Handler when one was given, and the params map doubles as the transfer
 * identifier that every callback and task result is checked against.
 */
package com.pelvitec.transfer;

import android.os.Handler;
import android.util.Log;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncItemIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

public class AutoUploader implements TaskListener, TransferListener
{
    /**
     * Passed to the chunker as its target when requestInfo creates the chunker.
     */
    private final Object token;
    private int contentId;
    private Account2 database;
    private SyncItemIdentifier fileSpec;
    private final TransferFactory chunkerFactory;
    private IntArrayMap params;
    /**
     * Starts at INITIALIZING, and start moves it to RUNNING. Only start assigns RUNNING, and only
     * from INITIALIZING, so CANCELED and FINISHED are never left once set.
     */
    private TransferState state = TransferState.INITIALIZING;
    private TransferListener2 listener;
    private TransferService transferHandler;
    private ChunkedTransfer chunker;
    // chunk offset -> chunk awaiting a response
    private HashMap pendingChunks;
    // chunk offset -> number of upload attempts
    private HashMap chunkRetries;
    /**
     * Scheduler ids of submitted chunk tasks. cancel uses them to cancel tasks still queued, and
     * onResult removes each id as its result arrives.
     */
    private HashSet pendingTaskIds;
    private SyncAttachment uploadInfo;
    /**
     * When this is null, service callbacks are handled directly on the calling thread instead of
     * being posted.
     */
    private Handler handler;
    /**
     * Counts failed info requests over the whole upload and is never reset.
     */
    private int infoRetries = 0;

    /**
     * Builds the params map and looks up the transfer service. The map both describes the upload
     * to the scheduled tasks and identifies it in callbacks. Nothing is sent until start.
     */
    public AutoUploader(final int contentId, final SyncAttachment uploadInfo, final Account2 database, final SyncItemIdentifier fileSpec, final Object token, final TransferFactory chunkerFactory, final Handler handler) {
        this.token = token;
        this.contentId = contentId;
        this.database = database;
        this.uploadInfo = uploadInfo;
        this.fileSpec = fileSpec;
        this.chunkerFactory = chunkerFactory;
        // Only the part after the last '/' (char 47) goes into params. For example,
        // "docs/report.pdf" becomes "report.pdf", while a name with no slash gives index -1 and is
        // kept whole.
        final String fileName = uploadInfo.getFileName();
        final int[] val = new int[1];
        // The one-element array is an out-parameter. val[0] becomes STORE_INDEX below and stays at
        // Java's default 0 if nothing writes it.
        database.getServiceTask(fileSpec.getItemType()).getConfig().lookupItemId(fileSpec, val);
        final PartialSyncDataInfo dataInfo = uploadInfo.getDataInfo();
        final int fullSize = dataInfo.getFullSize();
        final int estSize = dataInfo.getEstSize();
        (this.params = new IntArrayMap()).put(ResultCodes.FILE_NAME, fileName.substring(fileName.lastIndexOf(47) + 1));
        this.params.put(ResultCodes.FULL_SIZE, Integer.valueOf(fullSize));
        this.params.put(ResultCodes.EST_SIZE, Integer.valueOf(estSize));
        this.params.put(ResultCodes.STORE_INDEX, Integer.valueOf(val[0]));
        this.transferHandler = database.getSyncAdapter().getOrCreateHandler(fileSpec.getItemType(), (byte)database.accountId, database.getConnection().getEndpoint());
        this.pendingChunks = new HashMap(4);
        this.pendingTaskIds = new HashSet(4);
        this.handler = handler;
        this.chunkRetries = new HashMap(4);
    }

    public void setListener(final TransferListener2 listener) {
        this.listener = listener;
    }

    /**
     * May be called only once, from INITIALIZING. The listener is registered before the info task
     * is scheduled, so the service's replies to it can reach this object.
     */
    public void start() {
        if (this.state != TransferState.INITIALIZING) {
            throw new IllegalStateException("Uploader no longer initializing: " + this.state);
        }
        this.state = TransferState.RUNNING;
        this.transferHandler.addUploadListener(this);
        this.requestInfo();
    }

    /**
     * Works from any state and does not close the chunker or unregister; closeChunker does that
     * when the service confirms or rejects the cancel. Setting CANCELED first makes later chunk
     * results be ignored. Clearing pendingChunks leaves late chunk failures with nothing to retry.
     */
    public void cancel() {
        this.state = TransferState.CANCELED;
        final Iterator<Integer> iterator = this.pendingTaskIds.iterator();
        while (iterator.hasNext()) {
            this.database.getTaskScheduler().cancelTask(iterator.next().intValue());
        }
        this.pendingTaskIds.clear();
        this.pendingChunks.clear();
        this.requestCancel();
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    /**
     * If a chunk's offset is already pending, the chunk is only logged, so one offset is never in
     * flight twice. A retry must therefore remove the pending entry first, as both retry paths do.
     */
    private void sendChunk(final Chunk chunk) {
        if (this.pendingChunks.containsKey(chunk.offset)) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AutoUploader", "Already got pending request for chunk " + chunk);
            }
        }
        else {
            Log.i("AutoUploader", "uploading chunk: " + chunk + " for " + this.params);
            // Task properties use a fixed slot layout that onResult relies on: 1 holds the chunk,
            // 2 the params used to match results, and 3 the transfer service.
            final Task task = new Task(TaskType.ATTACHMENT_UPLOAD_CHUNK, this.database);
            task.setProperty(1, chunk);
            task.setProperty(2, this.params);
            task.setProperty(3, this.transferHandler);
            task.setListener(this);
            task.setFlags(3);
            this.database.getTaskScheduler().submit(task);
            // Recorded only after submission. The key is the chunk's offset, which matches the
            // offset that upload callbacks report.
            this.pendingChunks.put(chunk.offset, chunk);
            this.pendingTaskIds.add(task.getTaskId());
        }
    }

    /**
     * Carries only params and the service, because no chunk is needed to say which upload to
     * cancel.
     */
    private void requestCancel() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "AutoUploader", "requesting cancel for " + this.params);
        }
        final Task task = new Task(TaskType.ATTACHMENT_UPLOAD_CANCEL, this.database);
        task.setProperty(2, this.params);
        task.setProperty(3, this.transferHandler);
        task.setListener(this);
        task.setFlags(1);
        this.database.getTaskScheduler().submit(task);
    }

    /**
     * Creates the chunker once, with 32768-byte chunks, then schedules the info task; a retry
     * after the chunker exists reuses it and schedules the info task again.
     */
    private void requestInfo() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "AutoUploader", "uploading info for " + this.params);
        }
        if (this.state != TransferState.RUNNING) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AutoUploader", "got info, not running");
            }
        }
        else if (this.chunker != null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AutoUploader", "got info, already created chunker");
            }
            this.scheduleInfo();
        }
        else {
            try {
                (this.chunker = this.chunkerFactory.createTransfer(DefaultStoreFactory.getInstance())).setChunkSize(32768);
                this.chunker.setTarget(this.token);
            }
            catch (IOException thrown) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.logThrown(Level.WARNING, "AutoUploader", "Failed to create chunker", thrown);
                }
                // If the chunker cannot be created the upload fails.
                this.transferHandler.removeUploadListener(this);
                if (this.listener != null) {
                    this.listener.onFailed();
                }
                this.state = TransferState.CANCELED;
                return;
            }
            if (this.listener != null) {
                this.listener.onProgress(0, (int)this.chunker.getOffset());
            }
            this.scheduleInfo();
        }
    }

    /**
     * Submits the info request. Its result in onResult is only logged; the upload moves on when
     * the service calls onReady.
     */
    private void scheduleInfo() {
        final Task task = new Task(TaskType.ATTACHMENT_UPLOAD_INFO, this.database);
        task.setProperty(2, this.params);
        task.setProperty(3, this.transferHandler);
        task.setListener(this);
        task.setFlags(3);
        this.database.getTaskScheduler().submit(task);
    }

    /**
     * Throws IllegalStateException unless RUNNING. Each call sends at most one chunk, so the
     * four-chunk window fills one chunk per notice that calls this method.
     */
    private void requestNextChunk() {
        if (this.state != TransferState.RUNNING) {
            throw new IllegalStateException("Tried to request next chunk while not running");
        }
        if (this.pendingChunks.size() < 4 && this.chunker.hasPendingChunks()) {
            this.sendChunk(this.chunker.nextChunk());
        }
    }

    /**
     * Unregisters from the service before closing, so no further callbacks reach this uploader. A
     * close failure is only logged and leaves the state unchanged.
     */
    private void closeChunker() {
        if (this.transferHandler != null) {
            this.transferHandler.removeUploadListener(this);
        }
        try {
            if (this.chunker != null) {
                this.chunker.close();
            }
        }
        catch (IOException thrown) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, "AutoUploader", "Failed to close chunker", thrown);
            }
        }
    }

    /**
     * With a Handler, the work is posted as a DeferredChunkFailTask so that handling runs on the
     * handler's thread. The handle method checks the transfer id there.
     */
    @Override
    public void onChunkFailed(final Object transferId, final int offset, final int size, final Address error) {
        if (this.handler != null) {
            this.handler.post(new DeferredChunkFailTask(this, transferId, offset, size, error));
        }
        else {
            this.handleChunkFailed(transferId, offset, size, error);
        }
    }

    /**
     * Ignores callbacks for other transfers. A chunk missing from pendingChunks, for example after
     * cancel cleared it, is only logged.
     */
    public void handleChunkFailed(final Object transferId, final int offset, final int size, final Address error) {
        if (!this.params.equals(transferId)) {
            return;
        }
        Log.i("AutoUploader", "chunk upload failed: " + transferId + " offset:" + offset + " size:" + size + " error" + error);
        final Chunk chunk = (Chunk)this.pendingChunks.remove(Integer.valueOf(offset));
        if (chunk == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AutoUploader", "Got cancel for chunk not pending: " + offset);
            }
        }
        else {
            this.retryChunk(chunk);
        }
    }

    /**
     * Counts attempts per offset. The first and second failures resend the chunk and the third
     * ends the upload, so a chunk is sent at most three times. A successful upload clears its
     * count.
     */
    private void retryChunk(final Chunk chunk) {
        final Integer attempts = (Integer)this.chunkRetries.get(chunk.offset);
        int intValue;
        if (attempts != null) {
            intValue = attempts.intValue() + 1;
        }
        else {
            intValue = 1;
        }
        this.chunkRetries.put(chunk.offset, intValue);
        if (intValue <= 2) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "AutoUploader", "Retrying chunk upload");
            }
            this.sendChunk(chunk);
        }
        else {
            // After the third failure the upload unregisters and closes, tells the listener, and
            // is marked CANCELED so that later chunk results are ignored.
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "AutoUploader", "Too many retries; upload failed");
            }
            this.closeChunker();
            if (this.listener != null) {
                this.listener.onFailed();
            }
            this.state = TransferState.CANCELED;
        }
    }

    @Override
    public void onChunkUploaded(final Object transferId, final int offset, final int size, final boolean completed) {
        if (this.handler != null) {
            this.handler.post(new DeferredChunkUploadedTask(this, transferId, offset, size, completed));
        }
        else {
            this.handleChunkUploaded(transferId, offset, size, completed);
        }
    }

    /**
     * The completed flag is only logged. Completion is decided from the chunker and the pending
     * map.
     */
    public void handleChunkUploaded(final Object transferId, final int offset, final int size, final boolean completed) {
        if (!this.params.equals(transferId)) {
            return;
        }
        if (this.state != TransferState.RUNNING) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AutoUploader", "got chunk " + offset + ", not running");
            }
        }
        else {
            final Chunk chunk = (Chunk)this.pendingChunks.remove(Integer.valueOf(offset));
            if (chunk == null) {
                Log.w("AutoUploader", "got upload response for offset without pending chunk: " + offset);
            }
            else {
                // A success clears this offset's retry count, so a later failure at the same
                // offset starts counting from zero.
                this.chunkRetries.remove(Integer.valueOf(chunk.offset));
                Log.i("AutoUploader", "chunk uploaded: " + chunk + " " + transferId + " offset:" + offset + " size:" + size + " completed?" + completed);
                this.chunker.acknowledgeChunk(chunk);
                if (this.listener != null) {
                    this.listener.onProgress(this.chunker.getProgress(), (int)this.chunker.getOffset());
                }
                // Finishes only when the chunker has nothing left to hand out and no sent chunk
                // awaits a reply. Otherwise another chunk is requested to refill the window.
                if (!this.chunker.hasPendingChunks() && this.pendingChunks.size() == 0) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "AutoUploader", "No more pending chunks - finishing");
                    }
                    this.closeChunker();
                    if (this.listener != null) {
                        this.listener.onComplete();
                    }
                    this.state = TransferState.FINISHED;
                }
                else {
                    this.requestNextChunk();
                }
            }
        }
    }

    /**
     * Unlike the other callbacks, the id is checked before posting, and handleCancelFailed checks
     * it again.
     */
    @Override
    public void onCancelFailed(final Object transferId, final Address error) {
        if (this.params.equals(transferId)) {
            if (this.handler != null) {
                this.handler.post(new DeferredCancelFailTask(this, transferId, error));
            }
            else {
                this.handleCancelFailed(transferId, error);
            }
        }
    }

    /**
     * Even when the server-side cancel fails, closeChunker tears down the local side. The state is
     * not changed here.
     */
    public void handleCancelFailed(final Object transferId, final Address error) {
        if (this.params.equals(transferId)) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "AutoUploader", "upload cancel failed: " + transferId);
            }
            this.closeChunker();
        }
    }

    @Override
    public void onCanceled(final Object transferId) {
        if (this.handler != null) {
            this.handler.post(new ChunkTask(this, transferId));
        }
        else {
            this.handleCanceled(transferId);
        }
    }

    /**
     * The chunker is closed here rather than in cancel, so the listener stays registered until
     * this confirmation arrives.
     */
    public void handleCanceled(final Object transferId) {
        if (this.params.equals(transferId)) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "AutoUploader", "upload canceled: " + transferId);
            }
            this.closeChunker();
        }
    }

    @Override
    public void onInfoFailed(final Object transferId, final Address error) {
        if (this.handler != null) {
            this.handler.post(new ChunkUploadTask(this, transferId, error));
        }
        else {
            this.handleInfoFailed(transferId, error);
        }
    }

    /**
     * The first and second info failures schedule the info task again through requestInfo. The
     * third fails the upload.
     */
    public void handleInfoFailed(final Object transferId, final Address error) {
        if (!this.params.equals(transferId)) {
            return;
        }
        Log.w("AutoUploader", "Failed to upload info for " + transferId + " with error " + error);
        ++this.infoRetries;
        if (this.infoRetries <= 2) {
            Log.i("AutoUploader", "Retrying info request; " + this.infoRetries + "<=2");
            // The chunker already exists, so requestInfo reuses it and schedules a new info task.
            this.requestInfo();
        }
        else {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "AutoUploader", "failing upload due to failed info request");
            }
            if (this.listener != null) {
                this.listener.onFailed();
            }
            this.closeChunker();
            this.state = TransferState.CANCELED;
        }
    }

    @Override
    public void onReady(final Object transferId, final boolean ready) {
        if (this.handler != null) {
            this.handler.post(new ChunkWriteTask(this, transferId, ready));
        }
        else {
            this.handleReady(transferId, ready);
        }
    }

    /**
     * Each ready notice for this transfer sends at most one more chunk. The ready flag itself is
     * not read.
     */
    private void handleReady(final Object transferId, final boolean ready) {
        if (this.params.equals(transferId)) {
            this.requestNextChunk();
        }
    }

    /**
     * Matches a result to this upload by the params in task slot 2, then dispatches on the task
     * type. Only chunk tasks are recorded in pendingTaskIds, so info and cancel results take the
     * missing-token warning branch.
     */
    @Override
    public void onResult(final Task task, final ResultCode resultCode) {
        final IntArrayMap mapProperty = task.getIntMap(2);
        if (mapProperty == null || !mapProperty.equals(this.params)) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AutoUploader", "Notified with wrong identifier: " + mapProperty);
            }
        }
        else {
            if (!this.pendingTaskIds.remove(task.getTaskId())) {
                Log.w("AutoUploader", "No pending token found for task #" + task.getTaskId() + " with result " + resultCode);
            }
            switch (task.getType()) {
                case ATTACHMENT_UPLOAD_CHUNK: {
                    if (this.state != TransferState.RUNNING) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "AutoUploader", "Got notified of finished task while not running");
                            return;
                        }
                        return;
                    }
                    else if (ResultCode.isFailure(resultCode)) {
                        if (this.state != TransferState.CANCELED && this.state != TransferState.FINISHED) {
                            if (Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "AutoUploader", "Chunk upload task failed with result " + resultCode);
                            }
                            // A transport-level NACK retries the chunk from task slot 1 under the
                            // same per-offset limit. Any other failure cancels the whole upload.
                            if (ResultCode.isNack(resultCode)) {
                                if (Z7Logger.isLoggable(Level.INFO)) {
                                    Z7Logger.log(Level.INFO, "AutoUploader", "Transport level NACK received; retrying");
                                }
                                // The failed chunk is removed from pendingChunks so sendChunk does
                                // not treat this retry as a duplicate.
                                final Chunk failedChunk = (Chunk)task.getProperty(1);
                                this.pendingChunks.remove(failedChunk.offset);
                                this.retryChunk(failedChunk);
                                break;
                            }
                            if (Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "AutoUploader", "Canceling due to failed task");
                            }
                            this.cancel();
                            break;
                        }
                        break;
                    }
                    else {
                        if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, "AutoUploader", "Chunk upload task succeeded");
                        }
                        // A successful task also tries to send the next chunk when fewer than four
                        // are pending, alongside the refill that handleChunkUploaded does.
                        if (this.pendingChunks.size() < 4 && this.chunker.hasPendingChunks()) {
                            this.requestNextChunk();
                            return;
                        }
                        return;
                    }
                }
                // Info and cancel results are only logged. The upload advances on the service's
                // callbacks instead.
                case ATTACHMENT_UPLOAD_INFO: {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "AutoUploader", "Upload info task finished");
                        return;
                    }
                    return;
                }
                case ATTACHMENT_UPLOAD_CANCEL: {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "AutoUploader", "Upload cancel task finished");
                        return;
                    }
                    return;
                }
                default: {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "AutoUploader", "Notified of unknown type: " + task.getType());
                        return;
                    }
                    return;
                }
            }
        }
    }
}

/*
 * Downloads one attachment piece by piece through the account's task scheduler. start keeps at
 * most one downloader per task id, part id and account in a shared static list, and startRunning
 * submits an info request. handleInfo then builds a chunker with 32768-byte chunks, and each chunk
 * reply is written, acknowledged and followed by further requests, with at most four outstanding.
 * Callbacks are reposted to the Handler when one is given, so the handle methods run on its
 * thread. State goes from INITIALIZING to RUNNING and ends FINISHED or CANCELED, and each of those
 * endings goes through release, which unregisters the downloader.
 */
package com.pelvitec.transfer;

import android.os.Handler;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class AttachmentDownloader implements TaskListener, DownloadListener {

	/**
	 * All running downloaders, shared by every instance and guarded by locking the list itself;
	 * start adds under that lock and release removes.
	 */
	private static final List activeDownloads = new ArrayList();

	private final Object owner;
	private int taskId;
	private int partId;
	private Account2 store;
	private IntArrayMap attachmentId;
	private TransferService scheduler;
	private ChunkedTransfer chunker;
	/**
	 * Chunks requested but not yet answered, keyed by offset; requestNextChunk stops adding at
	 * four.
	 */
	private HashMap pendingChunks;
	/**
	 * Scheduler task ids of chunk requests still outstanding, so cancel can withdraw them.
	 */
	private HashSet pendingTokens;
	private UploadState state = UploadState.INITIALIZING;
	private Handler handler;
	/**
	 * Failed info requests so far; the third failure ends the download.
	 */
	private int infoFailures = 0;
	private final TransferFactory chunkerFactory;
	private TransferListener2 listener;
	/**
	 * Failure count per chunk offset, dropped when that offset's data arrives.
	 */
	private HashMap retryCounts;
	

	/**
	 * Builds attachmentId, the map that every callback token and task result is compared against.
	 */
	private AttachmentDownloader(int task_id, int part_id, SyncAttachment attachment, Account2 store, SyncItemIdentifier item_id, Object owner, TransferFactory chunker_factory, Handler handler) {
		this.store = store;
		this.taskId = task_id;
		this.partId = part_id;
		this.owner = owner;
		this.chunkerFactory = chunker_factory;
		
		String ref_id = attachment.getFileName();
		// One-element array so the sync map can hand back the item's sync id.
		int[] filesize = new int[1];
		store.getServiceTask(item_id.getItemType()).getConfig().lookupItemId(item_id, filesize);

		PartialSyncDataInfo attachment_size = attachment.getDataInfo();
		int total_size = attachment_size.getFullSize();
		int offset = attachment_size.getEstSize();

		this.attachmentId = new IntArrayMap();
		// Keeps only the text after the last slash: "dir/part.bin" gives "part.bin", and a name
		// with no slash stays whole because lastIndexOf returns -1.
		this.attachmentId.put(ResultCodes.REFERENCE_ID, ref_id.substring(ref_id.lastIndexOf('/') + 1));
		this.attachmentId.put(ResultCodes.FULL_SIZE, Integer.valueOf(total_size));
		this.attachmentId.put(ResultCodes.ESTIMATED_SIZE, Integer.valueOf(offset));
		// Element 0 is whatever lookupItemId left there, or zero if it wrote nothing, since new
		// int arrays start zeroed.
		this.attachmentId.put(ResultCodes.FILE_SIZE, Integer.valueOf(filesize[0]));


		// This downloader listens on the handler from startRunning until release.
		this.scheduler = store.getSyncAdapter().getOrCreateHandler(item_id.getItemType(), (byte) store.accountId, store.getConnection().getConnectionKey());

		this.pendingChunks = new HashMap(4);
		this.pendingTokens = new HashSet(4);
		this.handler = handler;

		this.retryCounts = new HashMap(4);
	}

	/**
	 * The search and the registration happen under one lock, so concurrent calls for the same task
	 * id, part id and account create only one downloader. If a matching downloader already exists,
	 * the call returns quietly and the listener passed here is not attached.
	 */
	public static void start(int task_id, int part_id, SyncAttachment attachment, Account2 store, SyncItemIdentifier item_id, Object owner, TransferFactory chunker_factory, Handler handler, TransferListener2 listener) {
		synchronized (activeDownloads) {
			for (Iterator it = activeDownloads.iterator(); it.hasNext();) {
				AttachmentDownloader download = (AttachmentDownloader) it.next();
				if (task_id == download.getTaskId() && part_id == download.getPartId() && isSameRecord(store, download.getStore())) {
					return;
				}
			}

			AttachmentDownloader ad = new AttachmentDownloader(task_id, part_id, attachment, store, item_id, owner, chunker_factory, handler);
			activeDownloads.add(ad);
			if (null != listener)
				ad.setListener(listener);
			ad.startRunning();
		}
	}


	/**
	 * Matches by account id, so different Account2 objects for one account count as the same; a
	 * null second argument never matches.
	 */
	private static boolean isSameRecord(Account2 one, Account2 two) {
		return two != null && one.getAccountId() == two.getAccountId();
	}

	/**
	 * Walks the shared list while holding its lock.
	 */
	public static void cancelDownload(Account2 store, int task_id, int part_id) {
		AttachmentDownloader download = null;
		synchronized (activeDownloads) {
			for (Iterator it = activeDownloads.iterator(); it.hasNext();) {
				AttachmentDownloader dl = (AttachmentDownloader) it.next();
				if (task_id == dl.getTaskId() && part_id == dl.getPartId() && isSameRecord(store, dl.getStore())) {
					download = dl;
					break;
				}
			}
		}
		// cancel runs after the lock is released, and takes the same lock again inside release to
		// drop the entry.
		if (download != null)
			download.cancel();
	}


	public void setListener(TransferListener2 listener) {
		this.listener = listener;
	}


	/**
	 * Callable once, since any state other than INITIALIZING throws. The listener is registered
	 * before the info request goes out, so the reply can reach handleInfo.
	 */
	public void startRunning() {
		if (state != UploadState.INITIALIZING)
			throw new IllegalStateException("Downloader no longer initializing: " + state);
		state = UploadState.RUNNING;

		this.scheduler.addDownloadListener(this);
		requestInfo();
	}

	public void cancel() {
		// Set first, so late chunk and info callbacks, which check for RUNNING, are ignored during
		// and after the teardown.
		state = UploadState.CANCELED;

		Iterator it = pendingTokens.iterator();
		while (it.hasNext()) {
			store.getTaskScheduler().cancelTask(((Integer) it.next()).intValue());
		}
		pendingTokens.clear();
		pendingChunks.clear();

		release();

		// The server-side cancel is sent after release, so its reply through onCanceled or
		// onCancelFailed calls release a second time.
		sendCancel();

		if (listener != null)
			listener.onCancel();
	}

	private void requestChunk(Chunk chunk) {
		// A chunk already pending at this offset is not requested twice; the warning is the only
		// effect.
		if (pendingChunks.containsKey(chunk.offset)) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "Already got pending request for chunk " + chunk);
		} else {

			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "requesting chunk: " + chunk + " for " + attachmentId);

			Task task = new Task(TaskType.ATTACHMENT_DOWNLOAD_CHUNK, store);
			// Slot 1 carries the chunk, which onResult reads back on a NACK; slot 2 carries
			// attachmentId, which onResult matches.
			task.put(1, chunk);
			task.put(2, attachmentId);
			task.put(3, scheduler);
			task.setListener(this);
			task.setFlags(0x03);
			store.getTaskScheduler().submit(task);

			pendingChunks.put(chunk.offset, chunk);
			pendingTokens.add(task.getTaskId());
		}
	}

	private void sendCancel() {
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "AutoDownloader", "requesting cancel for " + attachmentId);

		Task task = new Task(TaskType.ATTACHMENT_DOWNLOAD_CANCEL, store);
		task.put(2, attachmentId);
		task.put(3, scheduler);
		task.setListener(this);
		task.setFlags(0x01);
		store.getTaskScheduler().submit(task);
	}

	private void requestInfo() {
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "AutoDownloader", "requesting info for " + attachmentId);

		Task task = new Task(TaskType.ATTACHMENT_DOWNLOAD_INFO, store);
		task.put(2, attachmentId);
		task.put(3, scheduler);
		task.setListener(this);
		task.setFlags(0x03);
		store.getTaskScheduler().submit(task);
	}

	private void requestNextChunk() {
		// Don't issue more requests than necessary after canceling or finishing
		if (state == UploadState.RUNNING) {
			// Issues at most one request per call, so the window of four fills gradually.
			// handleInfo starts one request, and each chunk reply and each successful chunk task
			// can add another.
			if (pendingChunks.size() < 4 && chunker.hasPendingChunks()) {
				requestChunk(chunker.nextChunk());
			}
		} else if (state != UploadState.CANCELED) {
			throw new IllegalStateException("Tried to request next chunk while not running");
		}
	}

	/**
	 * Things to do to clean up:
	 * 1. Remove downloader from activeDownloads
	 * 2. Close open files
	 * 3. Release held resources
	 */
	private void release() {
		if (scheduler != null)
			scheduler.removeDownloadListener(this);

		synchronized (activeDownloads) {
			activeDownloads.remove(this);
		}

		// A close failure is only logged, so callers still go on to notify the listener and set
		// the final state.
		try {
			if (chunker != null)
				chunker.close();
		} catch (IOException e) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.logThrown(Level.WARNING, "AutoDownloader", "Failed to close chunker", e);
		}
	}

	@Override
	public void onChunkFailed(final Object token, final int offset, final int length, final Address error) {
		// With a Handler, the work is posted and the handle method runs later on the Handler's
		// thread; without one, it runs on the calling thread.
		if (handler != null)
			handler.post(new DeferredChunkErrorTask(this, token, offset, length, error));
		else
			handleChunkFailed(token, offset, length, error);
	}

	public void handleChunkFailed(Object token, int offset, int length, Address error) {
		// Any token other than this attachment's identifier is ignored.
		if (!attachmentId.equals(token))
			return;

		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "AutoDownloader", "chunk download failed: " + token + " offset:" + offset + " size:" + length + " error" + error);

		// Integer.valueOf(offset) equals the boxed key stored by requestChunk. After cancel the
		// map is empty, so late failures end in the warning below.
		Chunk chunk = (Chunk) pendingChunks.remove(Integer.valueOf(offset));
		if (chunk == null) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "Got cancel for chunk not pending: " + offset);
		} else {
			retryOrFail(chunk);
		}
	}

	private void retryOrFail(Chunk chunk) {
		// Failures are counted per offset: the first and second failures retry the same chunk, and
		// the third fails the whole download. An offset thus gets three attempts unless a success
		// clears its count in between.
		Integer count = (Integer) retryCounts.get(Integer.valueOf(chunk.offset));
		int rc = (count != null) ? count.intValue() + 1 : 1;
		retryCounts.put(chunk.offset, rc);
		if (rc <= 2) {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "Retrying chunk download");
			requestChunk(chunk);
		} else {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "Too many retries; download failed");
			// Unlike cancel, this path neither withdraws other pending chunk tasks nor sends a
			// server cancel, and the state is set only after onFailed returns.
			release();
			if (listener != null)
				listener.onFailed();
			state = UploadState.CANCELED;
		}
	}

	@Override
	public void onChunkDownloaded(Object token, int offset, byte data[], int divider, boolean final_chunk) {

		if (handler != null) {
			handler.post(new DeferredChunkDataTask(this, token, offset, data, divider, final_chunk));
		} else {
			handleChunkData(token, offset, data, divider, final_chunk);
		}
	}

	public void handleChunkData(Object token, int offset, byte[] data, int divider, boolean final_chunk) {
		if (!attachmentId.equals(token))
			return;

		if (state != UploadState.RUNNING) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "got chunk " + offset + ", not running");
			return;
		} else {
			Chunk chunk = (Chunk) pendingChunks.remove(Integer.valueOf(offset));
			if (chunk == null) {
				if (Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.log(Level.WARNING, "AutoDownloader", "got download response for offset without pending chunk: " + offset);
			} else {
				retryCounts.remove(Integer.valueOf(chunk.offset));

				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger.log(Level.INFO, "AutoDownloader", "chunk downloaded: " + chunk + " " + token + " offset:" + offset + " total:" + divider + " last?" + final_chunk);

				try {
					chunk.writeData(data);
				} catch (IOException e) {
					if (Z7Logger.isLoggable(Level.WARNING))
						Z7Logger.logThrown(Level.WARNING, "AutoDownloader", "Writing to file failed - canceling download!", e);
					// A write failure cancels the whole download, including the server-side
					// cancel.
					cancel();
					return;
				}
				chunker.acknowledgeChunk(chunk);

				// send update
				if (listener != null)
					listener.onProgress(chunker.getProgress(), divider);

				// The download finishes only when the chunker has nothing left and no request is
				// in flight. For example, if the last new chunk arrives while offset X is still
				// pending, requestNextChunk requests nothing and completion waits for X's reply.
				if (chunker.hasPendingChunks() || pendingChunks.size() > 0) {
					requestNextChunk();
				} else {
					if (Z7Logger.isLoggable(Level.INFO))
						Z7Logger.log(Level.INFO, "AutoDownloader", "No more pending chunks - finishing");
					release();
					if (listener != null)
						listener.onComplete();
					state = UploadState.FINISHED;
				}
			}
		}
	}

	@Override
	public void onCancelFailed(Object token, Address error) {
		// The token is checked here before posting and again in handleCancelFailed, which may also
		// be called directly.
		if (attachmentId.equals(token)) {
			if (handler != null)
				handler.post(new DeferredCancelTask(this, token, error));
			else
				handleCancelFailed(token, error);
		}
	}

	public void handleCancelFailed(Object token, Address error) {
		if (attachmentId.equals(token)) {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "download cancel failed: " + token);
			release();
		}
	}

	@Override
	public void onCanceled(Object token) {
		if (handler != null)
			handler.post(new DeferredCompleteTask(this, token));
		else
			handleCanceled(token);
	}

	public void handleCanceled(Object token) {
		if (attachmentId.equals(token)) {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "download canceled: " + token);
			release();
		}
	}

	@Override
	public void onInfoFailed(final Object token, final Address error) {
		if (handler != null)
			handler.post(new DeferredInfoFailTask(this, token, error));
		else
			handleInfoFailed(token, error);
	}

	public void handleInfoFailed(Object token, Address error) {
		if (!attachmentId.equals(token))
			return;

		if (Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, "AutoDownloader", "Failed to download info for " + token + " with error " + error);
		// Failures 1 and 2 resend the info request, and the third calls onFailed and release, so
		// info is tried three times in all.
		infoFailures += 1;

		if (infoFailures <= 2) {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "Retrying info request; " + infoFailures + "<=2");
			requestInfo();
		} else {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AutoDownloader", "failing download due to failed info request");
			if (listener != null)
				listener.onFailed();
			release();
			state = UploadState.CANCELED;
		}
	}

	@Override
	public void onInfoDownloaded(Object token, int total_size, Object dummy) {
		if (handler != null)
			handler.post(new DeferredOffsetTask(this, token, total_size, dummy));
		else
			handleInfo(token, total_size, dummy);
	}

	final void handleInfo(Object token, int total_size, Object dummy) {
		if (!attachmentId.equals(token))
			return;

		// Info arriving after cancel or failure creates no chunker.
		if (state != UploadState.RUNNING) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "got info, not running");
			return;
		}

		// A repeated info reply is ignored, so the existing chunker and its progress are kept.
		if (chunker != null) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "got info, already created chunker");
			return;
		}

		if (total_size < 0) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "Server returned total size " + total_size + " for attachment " + token + ", treating as 0");
			total_size = 0;
		}

		try {
			// 0x8000 gives 32768-byte chunks and owner becomes the target; an IOException during
			// setup cancels the download.
			chunker = chunkerFactory.createTransfer(DefaultChunkTrackerFactory.getInstance());
			chunker.setChunkSize(0x8000);
			chunker.setTarget(owner);
			chunker.seek(total_size);
		} catch (IOException e) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.logThrown(Level.WARNING, "AutoDownloader", "Failed to create chunker", e);
			cancel();
			return;
		}

		if (listener != null)
			listener.onProgress(0, total_size);

		// If the chunker reports nothing pending, for instance after a size clamped to zero, the
		// download completes at once with no chunk request.
		if (chunker.hasPendingChunks())
			requestNextChunk();
		else {
			release();
			if (listener != null)
				listener.onComplete();
			state = UploadState.FINISHED;
		}
	}

	@Override
	public void onResult(Task target, ResultCode result) {
		// Slot 2 of every task this class submits holds attachmentId; results for other
		// attachments are dropped.
		IntArrayMap to_match = target.getIntMap(2);

		if (to_match == null || !to_match.equals(attachmentId)) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "Notified with wrong identifier: " + to_match);
			return;
		}

		// Only chunk tasks are added to pendingTokens, so results of info and cancel tasks always
		// take this warning path before their case logs.
		if (!pendingTokens.remove(target.getTaskId())) {
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "AutoDownloader", "No pending token found for task #" + target.getTaskId() + " with result " + result);
		}

		switch (target.getType()) {
			case ATTACHMENT_DOWNLOAD_CHUNK :
				if (state != UploadState.RUNNING) {
					if (Z7Logger.isLoggable(Level.WARNING))
						Z7Logger.log(Level.WARNING, "AutoDownloader", "Got notified of finished task while not running");
					break;
				}

				if (ResultCode.isFailure(result)) {
					if (state != UploadState.CANCELED && state != UploadState.FINISHED) {
						if (Z7Logger.isLoggable(Level.INFO))
							Z7Logger.log(Level.INFO, "AutoDownloader", "Chunk download task failed with result " + result);

						// A transport NACK first removes the chunk from pendingChunks, so
						// requestChunk resends it instead of treating it as a duplicate, and it
						// shares the retry limit with handleChunkFailed. Any other failure
						// cancels.
						if (ResultCode.isNack(result)) {
							if (Z7Logger.isLoggable(Level.INFO))
								Z7Logger.log(Level.INFO, "AutoDownloader", "Transport level NACK received; retrying");
							Chunk chunk = (Chunk) target.get2(1);
							pendingChunks.remove(Integer.valueOf(chunk.offset));
							retryOrFail(chunk);
						} else {
							if (Z7Logger.isLoggable(Level.INFO))
								Z7Logger.log(Level.INFO, "AutoDownloader", "Canceling due to failed task");
							cancel();
						}
					}
				} else {
					if (Z7Logger.isLoggable(Level.FINE))
						Z7Logger.log(Level.FINE, "AutoDownloader", "Chunk download task succeeded");

					// Success here only tops up the request window; the data itself arrives
					// through handleChunkData.
					if (pendingChunks.size() < 4 && chunker.hasPendingChunks())
						requestNextChunk();
				}
				break;
			case ATTACHMENT_DOWNLOAD_INFO :
				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger.log(Level.INFO, "AutoDownloader", "Download info task finished");
				break;
			case ATTACHMENT_DOWNLOAD_CANCEL :
				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger.log(Level.INFO, "AutoDownloader", "Download cancel task finished");
				break;
			default :
				if (Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.log(Level.WARNING, "AutoDownloader", "Notified of unknown type: " + target.getType());
				break;
		}
	}


	public int getTaskId() {
		return taskId;
	}


	public int getPartId() {
		return partId;
	}


	public Account2 getStore() {
		return store;
	}
}

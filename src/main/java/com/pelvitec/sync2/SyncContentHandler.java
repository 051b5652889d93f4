/*
 * Applies incoming remote items to a local data store (SyncService) and records them in a sync map
 * (SyncMapProcessor); local changes reported through executeAsync, execute and executeWithMode are
 * written to the journal and sent out in SyncPackage batches. Only one package is assembled at a
 * time, in pendingBatch. Each package-building entry point first calls flushAndWait to send a
 * pending package of another type, then creates or extends its own package and flushes again.
 * Tracked packages wait in batchesById under a hash-code token until hasListener, onNack,
 * onTimeout or handleDeliveryFailure settles each item in the map and journal and notifies
 * registered SyncListeners. A transaction counter decides whether a send is deferred until the
 * last open transaction ends.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyncContentHandler implements SyncCallback, ResponseListener {
	private static final AppLogger log = AppLogger.getLogger("com.pelvitec.sync.Z7SyncContentHandlerImpl");
	/**
	 * Created from the session in the constructor. Maps sync ids to native keys, change keys and
	 * local/remote change counts; almost every method reads or updates it.
	 */
	protected SyncMapProcessor syncMap;
	protected SyncSession session;
	/**
	 * Update type hint recorded by requestSend since the last final send. It is reset when the
	 * outermost transaction begins and after endSyncTransaction2 performs its deferred send.
	 */
	protected int pendingHint;
	/**
	 * Nesting depth of open sync transactions; isClosed reports true while this is above zero.
	 */
	protected int pendingTransactions;
	/**
	 * Compared with SyncFlags.MODE_NORMAL: in normal mode conflicts are reported back instead of
	 * resolved locally, and finish saves the data store count.
	 */
	protected int syncMode;
	
	/**
	 * While true and a transaction is open, local changes to items already seen in the current map
	 * pass are accepted without being recorded.
	 */
	private boolean conflictMode;
	
	private SyncService dataStore;
	private TxLogManager journal;
	private SyncObserver observer;
	/**
	 * Sent packages waiting for a result, keyed by the Integer hash code of the package. Entries
	 * are removed on acknowledgement, on a failure, or by a purge response.
	 */
	private Map batchesById;
	/**
	 * The one package currently being filled; null when nothing is being accumulated. sendPending
	 * sets it back to null whenever it sends or drops it.
	 */
	private SyncPackage pendingBatch;
	
	/**
	 * currentFolderId and sentFlag are only reset, here and in suspend.
	 */
	private SyncRequest currentFolderId;
	private boolean sentFlag;
	/**
	 * Sum of the item counts announced by resultForCode since the outermost transaction began.
	 */
	private int itemsInTransaction;
	/**
	 * Returned by getPendingCount and lowered by setTimeout. It never goes below zero and is reset
	 * when the outermost transaction begins.
	 */
	private int changeCount;
	
	/**
	 * Set when a local change is recorded inside a transaction while a package is pending, so that
	 * closing the last transaction triggers a send.
	 */
	private boolean deferredSend;
	private boolean deferredBatch;
	/**
	 * Set by endSyncTransaction2(true). While it is set and no transaction is open, applyFlag
	 * leaves out flag bit 1.
	 */
	private boolean endRequested;
	/**
	 * When true, a failed outgoing change stays in the journal, marked for resending, instead of
	 * being removed.
	 */
	private boolean mergeConflicts;
	/**
	 * Integer item id to count of failed deliveries. hasListener raises a failure to
	 * PERMANENT_FAILURE once the count reaches session.getMaxItems().
	 */
	private HashMap retryCounts;
	
	/**
	 * SyncListeners added through handleRequest. Because this is a set, adding the same listener
	 * twice makes the second call return FAILED.
	 */
	private HashSet observers;
	
	public SyncContentHandler(short mode, SyncObserver obs, SyncService ds, SyncSession sess, TxLogManager pl, boolean bMergeConflicts) {
		syncMode = mode;
		observer = obs;
		
		dataStore = ds;
		session = sess;
		journal = pl;
		
		pendingBatch = null;
		sentFlag = false;
		currentFolderId = null;
		
		itemsInTransaction = 0;
		changeCount = 0;
		
		pendingTransactions = 0;
		pendingHint = 0;
		deferredSend = false;
		deferredBatch = false;
		mergeConflicts = bMergeConflicts;
		endRequested = false;
		conflictMode = false;
		
		batchesById = new HashMap<>();
		observers = new HashSet<>();
		
		retryCounts = new HashMap<>();
		
		// The session must already be able to create a processor, because every later map access
		// goes through syncMap.
		syncMap = session.createProcessor();
		
		// A true result from requeueSendPending(0) means journal entries left in delivery were
		// queued again. It only produces a warning and does not stop construction.
		if (journal.requeueSendPending((short) 0)) {
			log.warn("Recovering items that were in delivery during last shutdown");
		}
	}
// The interface used by the transport layer - send packages from the delivery queue down the wire.
	public synchronized ResultCode drainPending(Object context, int mode, List[] items) {
		// Only mode 2 with a non-null first list submits anything; every call returns SUCCESS.
		if (mode == 2 && items[0] != null) {
			// Keep submitting while the items ask for another pass
			while(submitItems(context, items)) {
				// Yields between passes so that other threads waiting on the transport can run.
				Thread.yield();
			}
			// Makes sure that we don't get the submission twice
			items[0] = null;
		}
		
		return ResultCode.SUCCESS;
	}

// Request handler used to hook up to package processing result notifications
	@Override
	public synchronized ResultCode handleRequest(SyncListener observer) {
		// HashSet.add returns false for a listener that is already present, and that becomes
		// FAILED.
		return observers.add(observer)?ResultCode.SUCCESS:ResultCode.FAILED;
	}
	
// Processing API
	@Override
	public synchronized SyncItemResult openSession(Object transReqId, SyncItem newItem) {
		// The data store sees the item first, and an error there stops processing before any map
		// lookup. Update type 4 is a lookup request, type 5 is a response carrying data for an
		// existing item, and every other type goes through change handling.
		ResultCode r = dataStore.sendSyncItem(newItem);

		if (ResultCode.isError(r))
			return new SyncItemResult(r);
		else
			switch (newItem.getUpdateType()) {
				case 4:
					return processReceivedItemByLookup(transReqId, newItem);
				case 5:
					return processReceivedItemResponse(transReqId, newItem);
				default:
					return processReceivedItemChange(transReqId, newItem);
			}			
	}

	/**
	 * Handles items addressed by a string sync id instead of a map entry. Type 1 (add) is only
	 * logged and returns SUCCESS, type 2 updates and type 3 deletes; data type 1 is handled as a
	 * folder wrapped in a ValueItem.
	 */
	public synchronized SyncItemResult processReceivedItemForPassthrough(Object transReqId, SyncItem newItem) {
		ResultCode r = ResultCode.SUCCESS;
		log.trace("Z7SyncContentHandler processReceivedItemForPassthrough called with native ID " + newItem.getStringSyncId());
		SyncRequest[] parentFolder = new SyncRequest[1];
		// The parent folder must resolve even for folder operations, because a failure here
		// returns before the update type is checked.
		r = syncMap.lookupDetailedKey(newItem.getParentFolderId(), parentFolder);
		if (ResultCode.isError(r)) {
			log.warn("[itm=" + newItem.getStringSyncId() + "], failed to get native updated folder id from updated sync folder id, result: " + r);
			return new SyncItemResult(r); 
		}
		SyncRequest folder = parentFolder[0];
		if (newItem.getUpdateType() == 1){
			log.warn("Unable to handle sync ADD via native ID passthrough:"+newItem.getStringSyncId());
		} else if (newItem.getUpdateType() == 2) {
			SyncMessage[] updatedKey = new SyncMessage[1];
			SyncRequest[] updatedFolder = new SyncRequest[1];
			SyncTransport[] changeKey = new SyncTransport[1];
			if (newItem.getDataType() == 1) {
				r = dataStore.sendNamedMessage(newItem.getStringSyncId(), new ValueItem(newItem.getItemData()), parentFolder, updatedFolder, changeKey);
				if (ResultCode.isError(r)) {
					log.warn("[itm=" + newItem.getStringSyncId() + "], updateFolder call failed, result: " + r);
					return new SyncItemResult(r);
				}
				updatedKey[0] = updatedFolder[0];
			} else {
				r = dataStore.sendNamedRequestWithData(folder, newItem.getStringSyncId(), newItem.getItemData(), updatedKey, changeKey);
				if (ResultCode.isError(r)) {
					log.warn("[itm=" + newItem.getId() + "], updateItem call failed, result: " + r);
					return new SyncItemResult(r); 
				}				
			}
		} else if (newItem.getUpdateType() == 3) {
			if (newItem.getDataType() == 1) {
				SyncMapItem[] mapItem = new SyncMapItem[1];
				// For a folder delete, any map entry with that name has its child entries removed
				// from the map before the store deletes the folder. The lookup's own result code
				// is ignored; only mapItem[0] is checked.
				getSession().getSyncMap().findItemByName(newItem.getStringSyncId(), mapItem);
				if (mapItem[0] != null)
					deleteFolderItems(mapItem[0].getItemId());
					
				r = dataStore.sendByName(newItem.getStringSyncId());
				if (ResultCode.isError(r)) {
					log.warn("[itm=" + newItem.getStringSyncId() + "], deleteFolder failed, result: " + r);
					return new SyncItemResult(r);
				}
			} else {
				r = dataStore.sendNamedRequest(folder, newItem.getStringSyncId());
				if (ResultCode.isError(r)) {
					if (log.isInfoEnabled())
						log.info("[itm=" + newItem.getStringSyncId() + "], deleteItem failed, result: " + r);
					return new SyncItemResult(r);
				}
			}
		} else {
			log.warn("Unknown sync update type for passthrough processing:"+newItem.getUpdateType());
		}
		// Returns the result of the last data store call, so an unknown update type or an add
		// yields SUCCESS.
		return new SyncItemResult(r);
	}
	
	/**
	 * The map entry is found by numeric id when present, otherwise by string id. If neither
	 * matches, nothing is sent and SUCCESS is returned.
	 */
	public synchronized SyncItemResult processReceivedItemByLookup(Object transReqId, SyncItem newItem) {
		ResultCode r = ResultCode.SUCCESS;
		SyncMapItem mapItem = null;

		if (newItem.hasSyncId()) {
			mapItem = syncMap.getSyncMapItem(newItem.getId());
		} else if (newItem.hasStringSyncId()) {
			mapItem = syncMap.getItemByName(newItem.getStringSyncId());
		}
		
		if (mapItem != null) {
			// An entry without a native key has no local item to read, so the lookup reports
			// NOT_FOUND.
			if (mapItem.getNativeKey() == null)
				return new SyncItemResult(ResultCode.NOT_FOUND);

			SyncRequest[] parentFolder = new SyncRequest[1];
			r = syncMap.lookupDetailedKey(newItem.getParentFolderId(), parentFolder);
			if (ResultCode.isError(r))
				return new SyncItemResult(r);
			
			SyncRequest folder = parentFolder[0];
			SyncItemData[] lookupResult = new SyncItemData[1];
			
			// cancelMessageWithData reads the current local data for the native key into
			// lookupResult, given the request's item data.
			r = dataStore.cancelMessageWithData(folder, mapItem.getNativeKey(), lookupResult, newItem.getItemData());
			if (ResultCode.isError(r))
				return new SyncItemResult(r);

			// Builds the reply from the map entry's own ids and counts rather than the request's.
			// It is marked as update type 5, the type that openSession routes to
			// processReceivedItemResponse.
			newItem = new SyncItem(newItem.getParentFolderId(), mapItem.getItemId(), mapItem.getLocalChangeCount(), mapItem.getRemoteChangeCount(), mapItem.getDataType());
			newItem.setUpdateType(5);
			newItem.setItemData(lookupResult[0]);
			
			// Flags 2|4: only a pending package whose type is not 7 is sent. For example, a
			// pending type-2 package goes out first, while a pending type-7 package is kept and
			// receives this reply as well.
			r = flushAndWait(6, 7);
			
			if (ResultCode.isError(r))
				return new SyncItemResult(r);

			if (pendingBatch == null) {																
				// Package type 7 with sync mode 3. sendPending serializes mode 3 packages directly
				// and does not keep them in batchesById.
				pendingBatch = new SyncPackage(this, (short) 7, 3, syncMap.getItemCount());
												
				if (pendingBatch == null)
					return new SyncItemResult(ResultCode.OUT_OF_MEMORY);
				
				pendingBatch.setContext(transReqId);
			}
									
			pendingBatch.addItem(newItem);
			
			// Flag 2 sends the package immediately instead of waiting for its threshold.
			r = flush(2);
		}
		return new SyncItemResult(r);
	}

	/**
	 * Requires a map entry with a native key: NOT_IN_MAP without an entry, NOT_FOUND without a
	 * key. Data is written through sendMessageWithData, then the returned native id and change key
	 * are stored with the item's local change count.
	 */
	public synchronized SyncItemResult processReceivedItemResponse(Object transReqId, SyncItem newItem) {
		ResultCode r = ResultCode.SUCCESS;
		SyncMapItem mapItem = syncMap.getSyncMapItem(newItem.getId());
		
		if (mapItem == null) {
			return new SyncItemResult(ResultCode.NOT_IN_MAP);
		} else if (mapItem.getNativeKey() == null) {
			return new SyncItemResult(ResultCode.NOT_FOUND);
		} else {
			SyncRequest[] parentFolder = new SyncRequest[1];
			r = syncMap.lookupDetailedKey(newItem.getParentFolderId(), parentFolder);
			if (ResultCode.isError(r))
				return new SyncItemResult(r);
				
			SyncRequest folder = parentFolder[0];
			SyncMessage[] nativeId = new SyncMessage[1];
			SyncTransport[] nativeChangeKey = new SyncTransport[1];
				
			r = dataStore.sendMessageWithData(folder, mapItem.getNativeKey(), newItem.getItemData(), nativeId, nativeChangeKey);
					
			if (ResultCode.isError(r))
				return new SyncItemResult(r);
			else {
				SyncMessage details = nativeId[0];
				SyncTransport changeKey = nativeChangeKey[0];					
				
				// A failure here is logged and also returned, even though the data store write
				// already succeeded.
				r = syncMap.updateRemoteItem(newItem.getParentFolderId(), newItem.getId(), details, changeKey, newItem.getLocalChangeCount());
			
				if (ResultCode.isError(r))
					log.warn("itemRemotelyChanged failed in processReceivedItemResponse, result: " + r);
				return new SyncItemResult(r);
			}						
		}
	}
	
	/**
	 * Results are returned through single-element arrays, which are reset first. Local removals,
	 * remote deletes (3) and prunes (6) are accepted. Otherwise normal mode rejects the change
	 * with CONFLICT, and other modes accept it and mark the local version for resending.
	 */
	public synchronized SyncItemResult resolveConflict(SyncItem newItem, SyncMapItem mapItem, boolean[] conflictFlag, boolean[] originalItemFlag) {
		conflictFlag[0] = false;
		originalItemFlag[0] = false;

		// Locally removed items and remote deletes/prunes let the remote change go through
		if (mapItem.isLocallyChanged() || newItem.getUpdateType() == 3 || newItem.getUpdateType() == 6) {
			if (mapItem.isLocallyChanged())
				log.info("Received conflict for item that was locally removed, ignoring change.");
			else if (newItem.getUpdateType() == 3 || newItem.getUpdateType() == 6)
				log.info("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");

			// Aligns the incoming item's remote change count with the map's local count before the
			// change is applied.
			newItem.setRemoteChangeCount(mapItem.getLocalChangeCount());
			conflictFlag[0] = true;
			
			return new SyncItemResult(ResultCode.SUCCESS);
		} else {
			if (syncMode == SyncFlags.MODE_NORMAL) {
				log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
						" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
						" lc=" + mapItem.getLocalChangeCount() + "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
		
				// The conflict item carries the map's local change count as its local count and
				// the incoming local count as its remote count. This is the same argument order
				// used when building items elsewhere in this class.
				SyncItem conflictItem = new SyncItem(newItem.getParentFolderId(), newItem.getId(), mapItem.getLocalChangeCount(),
						newItem.getLocalChangeCount(), newItem.getDataType());
				
				return new SyncItemResult(ResultCode.CONFLICT, conflictItem);
			} else {
				// originalItemFlag makes openSessionWithOptions report the local data again after
				// applying the remote change.
				conflictFlag[0] = true;
				originalItemFlag[0] = true;
				
				return new SyncItemResult(ResultCode.SUCCESS);
			}
		}
	}

	// Util method to handle update/delete/prune for existing item
	@Override
	public synchronized SyncItemResult openSessionWithOptions(Object transReqId, SyncItem newItem, SyncMapItem mapItem) {
		// Applies a remote change to an item already in the map. It first rejects obsolete or
		// dissociated items, then detects conflicts, then performs the delete, prune or update on
		// the store and map. A change accepted by resolveConflict ends as CONFLICT_RESOLVED.
		ResultCode r = ResultCode.SUCCESS;

		log.trace("Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id " + newItem.getId());
				
		// Obsolete when the sender's local count (rc) is not above the map's remote count (lrc)
		// and the entry has flags. For example, rc 4 with lrc 5 returns OBSOLETE, or PRUNED if the
		// entry is locally changed. An entry with flags 0 skips this check.
		if (newItem.getLocalChangeCount() <= mapItem.getRemoteChangeCount() && mapItem.getFlags() != 0) {
			if (log.isDebugEnabled())
				log.debug("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
							" lc=" + mapItem.getLocalChangeCount() + "], rc <= lrc, received obsolete update, ignoring");
			
			return new SyncItemResult(mapItem.isLocallyChanged()?ResultCode.PRUNED:ResultCode.OBSOLETE);
		}
		
		// An entry without a native key was dissociated locally; PRUNED tells the sender that the
		// item is no longer kept here.
		if (mapItem.getNativeKey() == null) {
			if (log.isDebugEnabled())
				log.debug("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
							" lc=" + mapItem.getLocalChangeCount() + "], was dissociated locally, informing remote server");
			
			return new SyncItemResult(ResultCode.PRUNED);
		}
		
		// Conflict detection logic
		boolean conflictFlag[] = new boolean[] { false };
		boolean originalItemFlag[] = new boolean[] { false };
		SyncItemResult itemSyncResult = null;
		
		SyncRequest[] parentFolder = new SyncRequest[1];
		// The entry's getLocalId is used as its parent folder's sync id, the same way
		// deleteFolderItems and removeListener use it.
		r = syncMap.lookupDetailedKey(mapItem.getLocalId(), parentFolder);
		
		// If we cannot find any information about the original folder, log it 
		if (ResultCode.isError(r)) {
			log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
						" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
						" lc=" + mapItem.getLocalChangeCount() + "], failed to get native folder id from sync folder id, result: " + r);
			
			return new SyncItemResult(r); 
		}

		SyncRequest folder = parentFolder[0];
		
		// The data store judges whether the incoming item conflicts, given the stored native key
		// and change key.
		boolean isConflict = dataStore.checkSyncStream(folder, mapItem.getNativeKey(), mapItem.getChangeKey(), newItem);
		
		// When the sender has seen our latest local count and the store reports a conflict, the
		// change is applied directly. Only rlc above lc is rejected. For example, lc 3 with rlc 3
		// is applied as is; rlc 2 with data goes through resolveConflict.
		if (newItem.getRemoteChangeCount() >= mapItem.getLocalChangeCount() && isConflict) {
			// A remote view of the local change count ahead of ours means the states have diverged
			if (newItem.getRemoteChangeCount() > mapItem.getLocalChangeCount()) {
				// Returns PRUNED for a locally changed entry, otherwise INVALID, without touching
				// the store.
				log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
							" lc=" + mapItem.getLocalChangeCount() + "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
				
				return new SyncItemResult(mapItem.isLocallyChanged()?ResultCode.PRUNED:ResultCode.INVALID);
			}
		} else if (newItem.getItemData() != null) {
			// Reached when the sender's view is behind ours or the store reports no conflict. An
			// item without data skips conflict resolution.
			itemSyncResult = resolveConflict(newItem, mapItem, conflictFlag, originalItemFlag);
			
			if (ResultCode.isError(itemSyncResult.getResult()))
				return itemSyncResult;
		}
		
		// Apply the change to the local data store
		SyncRequest[] updatedParentFolder = new SyncRequest[1];
		// The new parent is looked up as well, because an update can move the item. It must
		// resolve even for deletes.
		r = syncMap.lookupDetailedKey(newItem.getParentFolderId(), updatedParentFolder);
		
		if (ResultCode.isError(r)) {
			log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
						" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
						" lc=" + mapItem.getLocalChangeCount() + "], failed to get native updated folder id from updated sync folder id, result: " + r);
						
			return new SyncItemResult(r); 
		} else {
			SyncRequest updatedFolder = updatedParentFolder[0];  
			SyncRequest targetFolder;
			
			// The original folder is preferred. targetFolder is only used when the local version
			// is resent after a conflict.
			if (folder != null) {
				targetFolder = folder;
			} else {
				targetFolder = updatedFolder;
			}
		
			// Anything other than add or change is a delete or a prune
			if (newItem.getUpdateType() != 1 && newItem.getUpdateType() != 2) {
				// A delete of an entry already flagged deleted is accepted as SUCCESS, so repeated
				// deletes do no harm.
				if (newItem.getUpdateType() == 3) {
					if (mapItem.isDeleteFlagged()) {
						log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
									" lc=" + mapItem.getLocalChangeCount() + "], received delete for item that has already been deleted, ignoring");
						
						r = ResultCode.SUCCESS;
					} else {
						// Native message type 1 marks a folder. Its child entries are removed from
						// the map first, then the folder is removed from the store.
						if (mapItem.getNativeKey().getMessageType() == 1) {
							deleteFolderItems(newItem.getId());
						
							r = dataStore.sendRequest((SyncRequest) mapItem.getNativeKey());
							
							if (ResultCode.isError(r)) {
								log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
											" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
											" lc=" + mapItem.getLocalChangeCount() + "], deleteFolder failed, result: " + r);
								
								return new SyncItemResult(r);
							}
						} else {
							r = dataStore.sendMessage(folder, mapItem.getNativeKey());
							
							if (ResultCode.isError(r)) {
								if (log.isInfoEnabled())
									log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
											" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
											" lc=" + mapItem.getLocalChangeCount() + "], deleteItem failed, result: " + r);
									
								return new SyncItemResult(r);
							}
						}
						
						// The map entry is removed only after the store delete succeeds, using the
						// sender's local change count.
						ResultCode deleteResult = syncMap.deleteRemoteItem(newItem.getId(), newItem.getLocalChangeCount());
						
						if (ResultCode.isError(deleteResult)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
									" lc=" + mapItem.getLocalChangeCount() + "], itemRemotelyDeleted failed, result: " + deleteResult);
								
							return new SyncItemResult(deleteResult);
						}
					}
				} else if (newItem.getUpdateType() == 6) {
					// A repeated prune is accepted as SUCCESS without any change.
					if (mapItem.isPruneFlagged()) {
						log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
									" lc=" + mapItem.getLocalChangeCount() + "], received prune for item that has already been pruned, ignoring");
						
						r = ResultCode.SUCCESS;
					} else {
						// A pruned folder flags its direct non-folder children as pruned, and its
						// result becomes r. A pruned item flags only its own entry.
						if (mapItem.getNativeKey().getMessageType() == 1) {
							r = pruneFolderItems(newItem.getId());
						} else {
							r = syncMap.deleteRemoteItemFlagged(newItem.getId(), newItem.getLocalChangeCount());
							
							if (ResultCode.isError(r)) {
								log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
										" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
										" lc=" + mapItem.getLocalChangeCount() + "], itemRemotelyPruned failed, result: " + r);
									
								return new SyncItemResult(r);
							}
						}
					}
				} else {
					log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
								" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
								" lc=" + mapItem.getLocalChangeCount() + "], item received with unknown operation type " + newItem.getUpdateType() + ", ignoring");
					
					return new SyncItemResult(ResultCode.INVALID);
				}
			} else {
				// Adds and updates apply only to entries not locally changed. Otherwise PRUNED is
				// returned so that the sender learns the item was removed here.
				if (!mapItem.isLocallyChanged()) {				
					
					SyncMessage[] updatedKey = new SyncMessage[1];
					SyncRequest[] updType = new SyncRequest[1];
					SyncTransport[] updatedChangeKey = new SyncTransport[1];
				
					// Folders update through sendRequestWithResults with a ValueItem. Other items
					// update through sendFullMessage, which takes both the original and the new
					// folder.
					if (mapItem.getNativeKey().getMessageType() == 1) {
						r = dataStore.sendRequestWithResults((SyncRequest) mapItem.getNativeKey(), new ValueItem(newItem.getItemData()), updatedParentFolder, updType, updatedChangeKey);
						
						if (ResultCode.isError(r)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
									" lc=" + mapItem.getLocalChangeCount() + "], updateFolder call failed, result: " + r);
							
							return new SyncItemResult(r);
						}
						
						updatedKey[0] = updType[0];						
					} else {
						r = dataStore.sendFullMessage(folder, mapItem.getNativeKey(), newItem.getItemData(), updatedFolder, updatedKey, updatedChangeKey);
					
						if (ResultCode.isError(r)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
									" lc=" + mapItem.getLocalChangeCount() + "], updateItem call failed, result: " + r);
							
							return new SyncItemResult(r); 
						}
					}
					
					SyncMessage details = updatedKey[0];
					SyncTransport changeKey = updatedChangeKey[0];
				
					// Update the changed item 
					ResultCode changeResult = syncMap.updateRemoteItem(newItem.getParentFolderId(), newItem.getId(), details, changeKey, newItem.getLocalChangeCount());
					
					// The map is updated before the PRUNED check below, so a pruned item still
					// gets its new keys and counts recorded.
					if (ResultCode.isError(changeResult)) {
						log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
								" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
								" lc=" + mapItem.getLocalChangeCount() + "], itemRemotelyChanged failed, result: " + changeResult);
							
						return new SyncItemResult(changeResult);
					}
					
					// The data store pruned the item while updating it
					if (r.equals(ResultCode.PRUNED)) {
						// The store reported PRUNED while updating, so the entry is flagged pruned
						// in the map and r stays PRUNED.
						ResultCode pruneResult = syncMap.deleteItemFlagged(mapItem.getItemId(), true);
						
						if (ResultCode.isError(pruneResult)) {
							log.warn("[itm=" + newItem.getId() + ", failed to mark existing item as pruned in sync map; result: " + pruneResult);
							return new SyncItemResult(pruneResult);
						}
					}
				} else {
					log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
							" lc=" + mapItem.getLocalChangeCount() + "], received update or add for item that has already been removed, ignoring");
					
					r = ResultCode.PRUNED;
				}
			}

			// A change accepted by resolveConflict reports CONFLICT_RESOLVED unless the item ended
			// pruned. In non-normal modes the journal count is also updated and the current local
			// data is pushed through executeAsync with flag 1; a failure there is only logged.
			if (conflictFlag[0] && r != ResultCode.PRUNED) {
				if (originalItemFlag[0]) {
					// Report the local version again so that it is resent to the remote end
					journal.updateChange((short) 0, mapItem.getItemId(), newItem.getLocalChangeCount());
					
					SyncItemData[] data = new SyncItemData[1];
									
					// Reads the current local data into data[0]; its result code is not checked.
					dataStore.cancelMessage(targetFolder, mapItem.getNativeKey(), data, null);
					
					ResultCode asyncResult = executeAsync(targetFolder, mapItem.getNativeKey(), mapItem.getChangeKey(), null, data[0], 1);
					
					if (ResultCode.isError(asyncResult)) {
						log.error("Error trying to notify of local change for conflict resolution.  Change shouldn't be lost but a problem has been encountered.");
					}
				}
				
				r = ResultCode.CONFLICT_RESOLVED;
			}

			return new SyncItemResult(r);
		}		
	}

	public synchronized SyncItemResult processNewItemChange(Object transReqId, SyncItem newItem) {
		// Adds an item unknown to the map. With update flag bit 1, the store searches for a local
		// duplicate; if one is found, the duplicate is re-used instead of creating a new item.
		// Otherwise a folder or item is created and mapped.
		ResultCode r = ResultCode.SUCCESS;
		
		log.trace("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id " + newItem.getId());
		
		// Adds need data and update type 1; anything else is INVALID before the store is touched.
		if (newItem.getItemData() == null) {
			log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
					" rlc=" + newItem.getRemoteChangeCount() + "], item data was null, update invalid");
			
			return new SyncItemResult(ResultCode.INVALID);
		} else if (newItem.getUpdateType() != 1) {
			log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
					" rlc=" + newItem.getRemoteChangeCount() + "], update type: " + newItem.getUpdateType() + " not an add in the add case, update invalid");
			
			return new SyncItemResult(ResultCode.INVALID);
		} else {
			// Add item locally
			
			if (log.isDebugEnabled()) {					
				if (newItem.getDataType() == 1) {
					ValueItem value = new ValueItem(newItem.getItemData());
					log.debug("About to try adding folder name=" + value.getValue() + " id=" + newItem.getId() + " parent_id=" + newItem.getParentFolderId());
				}
			}
			
			SyncRequest[] vfolder = new SyncRequest[1];
			r = syncMap.lookupDetailedKey(newItem.getParentFolderId(), vfolder);
			if (ResultCode.isError(r)) {
				log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
						" rlc=" + newItem.getRemoteChangeCount() + "], failed to get native folder id from sync folder id, result: " + r);
				
				return new SyncItemResult(r);
				
			} else {
				SyncRequest folder = vfolder[0];
				SyncMessage[] dupItem = new SyncMessage[1];
				int process_flags = newItem.getUpdateFlags();
				// The duplicate search runs only with update flag bit 1; without it dupItem[0]
				// stays null and the plain add path runs.
				if ((process_flags & 1) != 0) {
					r = dataStore.sendWithItems(folder, newItem.getItemData(), dupItem);
					if (ResultCode.isError(r)) {
						log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" rlc=" + newItem.getRemoteChangeCount() + "], failed to search for a duplicate item, result: " + r);
						
						return new SyncItemResult(r);
					}
				}

				SyncMessage details = dupItem[0];

				// A duplicate was found. Its old sync entry is deleted through execute, its data
				// is read and combined with the incoming data, and the result is written back to
				// the same native item.
				if(details != null) {
					//Mark the duplicated item deleted in local data store.
					r = execute(folder, details);
					// NOT_FOUND is tolerated because the duplicate may never have been in the sync
					// map. execute also records the old entry's deletion in the journal.
					if(ResultCode.isError(r) && !r.equals(ResultCode.NOT_FOUND)) {
						log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" rlc=" + newItem.getRemoteChangeCount() + "], failed to mark the duplicate item as deleted in the client side, result: " + r);
						
						return new SyncItemResult(r);
					}
					//Retrieve the data of local duplicate item.
					SyncItemData[] lpBatch = new SyncItemData[1];
					// Reads the duplicate's current data as the local side of the merge.
					r = dataStore.sendMessageBatch(folder, details, lpBatch);
					if(ResultCode.isError(r)) {
						log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
							" rlc=" + newItem.getRemoteChangeCount() + "], failed to retrieve the data of local duplicate item, result: " + r);
						
						return new SyncItemResult(r);
					} else {
						SyncItemData lpData = lpBatch[0];
						SyncItemData[] bat = new SyncItemData[1];
						// Bit 2 merges the two versions: bit 4 passes local data first, otherwise
						// incoming data first. Without bit 2, bit 4 keeps the local data unchanged
						// and its absence keeps the incoming data. For example, flags 1|4 keep the
						// duplicate's data as it is.
						if ((process_flags & 2) != 0) {
							if((process_flags & 4) != 0) {
								dataStore.mergeSyncItems(lpData, newItem.getItemData(), bat);
							} else {
								dataStore.mergeSyncItems(newItem.getItemData(), lpData, bat);
							}
						} else {
							if((process_flags & 4) != 0) {
								bat[0] = lpData;
							} else {
								bat[0] = newItem.getItemData();
							}
						}
						
						SyncMessage[] updatedKey = new SyncMessage[1];
						SyncTransport[] updatedChangeKey = new SyncTransport[1];
						SyncMessage[] frmtUpdatedKey = new SyncMessage[1];
						SyncTransport[] frmtUpdatedChangeKey = new SyncTransport[1];
						SyncItemData frmtNative = bat[0];
						
						// The write returns both a native key/change key and a reformatted
						// key/change key, which are used separately for the map updates below.
						r = dataStore.sendMessageWithAttachments(folder, details, frmtNative, updatedKey, updatedChangeKey, frmtUpdatedKey, frmtUpdatedChangeKey);
						
						if (ResultCode.isError(r)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
								" rlc=" + newItem.getRemoteChangeCount() + "], failed to update item, result: " + r);
							
							return new SyncItemResult(r);
						}
						
						SyncMessage localNativeKey = updatedKey[0];
						SyncTransport localChangeKey = updatedChangeKey[0];
						SyncMessage frmtNativeKey = frmtUpdatedKey[0];
						SyncTransport frmtChangeKey = frmtUpdatedChangeKey[0];
						
						// The duplicate's old native key is re-associated with the reformatted
						// key.
						ResultCode resultChange = syncMap.itemChanged(details, frmtNativeKey);
						//This duplicated local item may be also a local remotely added item, in which situation it may not exist in the local sync map.
						if(ResultCode.isError(resultChange) && !resultChange.equals(ResultCode.NOT_FOUND)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
								" rlc=" + newItem.getRemoteChangeCount() + "], Failed to re-associate duplicate item, result: " + resultChange);
							
							return new SyncItemResult(resultChange);
						}
						// Falls back to the duplicate's key when the store returned no new key,
						// and prefers the reformatted change key. This path stores the item's
						// remote change count.
						ResultCode mapResult = syncMap.addItemRemote(newItem.getParentFolderId(),
							newItem.getId(), (localNativeKey!=null)? localNativeKey:details,
							(frmtChangeKey!=null)? frmtChangeKey:localChangeKey,
							newItem.getDataType(), newItem.getRemoteChangeCount(), false);
				
						if (ResultCode.isError(mapResult)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
								" rlc=" + newItem.getRemoteChangeCount() + "], failed to update item in the sync map, result: " + mapResult);
							
							return new SyncItemResult(mapResult);
						}
						
						// A write that the store reported as PRUNED flags the newly added entry as
						// pruned.
						if (r.equals(ResultCode.PRUNED)) {
							ResultCode pruneResult = syncMap.deleteItemFlagged(newItem.getId(), true);
							
							if (ResultCode.isError(pruneResult)) {
								log.warn("[itm=" + newItem.getId() + ", failed to mark new item as pruned in sync map; result: " + pruneResult);
								return new SyncItemResult(pruneResult);
							}
						}
						// Report the reformatted item as a local change
						SyncItemData[] formatted = new SyncItemData[1];
						// Reads back the data under the new native key so that the reformatted
						// version is reported.
						ResultCode formatResult = dataStore.sendMessageBatch(folder, localNativeKey, formatted);
						if (ResultCode.isError(formatResult)) {
							log.warn("Failed to retrieve the reformatted data from data store, result: " + formatResult);
							return new SyncItemResult(formatResult);
						}
						// The result of executeAsync, run with flag 1, becomes the method's
						// result, replacing the write result.
						r = executeAsync(folder, details, localChangeKey, null, formatted[0], 1);
					}
				} else {
				
					SyncMessage[] updatedKey = new SyncMessage[1];
					SyncRequest[] updType = new SyncRequest[1];
					SyncTransport[] updatedChangeKey = new SyncTransport[1];
				
					// Data type 1 creates a folder from a ValueItem, whose returned folder key
					// becomes the native key. Other data creates an item in the parent folder.
					if (newItem.getDataType() == 1) {
						r = dataStore.sendRequestWithFiles(folder, new ValueItem(newItem.getItemData()), updType, updatedChangeKey);
					
						if (ResultCode.isError(r)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" rlc=" + newItem.getRemoteChangeCount() + "], addFolder failed");
								
							return new SyncItemResult(r);
						}
					
						updatedKey[0] = updType[0];						
					} else {
						r = dataStore.sendWithItemsAndFiles(folder, newItem.getItemData(), updatedKey, updatedChangeKey);
						if (ResultCode.isError(r)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" rlc=" + newItem.getRemoteChangeCount() + "], addItem failed");
								
							return new SyncItemResult(r);
						}
					}			
				
					SyncMessage details2 = updatedKey[0];	
					SyncTransport changeKey = updatedChangeKey[0];
	
					// Without a change key, no mapping is added; only a warning is logged and the
					// add result is still returned.
					if (changeKey != null) {
						// The native key's message type is stored as the data type. The last
						// argument is true only when the store answered CREATED.
						ResultCode addResult = syncMap.addItemRemote(newItem.getParentFolderId(), newItem.getId(), 
								details2, changeKey, details2.getMessageType(), newItem.getLocalChangeCount(), r.equals(ResultCode.CREATED));
						
						if (ResultCode.isError(addResult)) {
							log.warn("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
									" rlc=" + newItem.getRemoteChangeCount() + "], itemRemotelyAdded failed, result: " + addResult);
								
							return new SyncItemResult(addResult);
						}
						
						if (r.equals(ResultCode.PRUNED)) {
							ResultCode pruneResult = syncMap.deleteItemFlagged(newItem.getId(), true);
							
							if (ResultCode.isError(pruneResult)) {
								log.warn("[itm=" + newItem.getId() + ", failed to mark new item as pruned in sync map; result: " + pruneResult);
								return new SyncItemResult(pruneResult);
							}
						}
					} else {
						log.warn("Adding a new item did not yield a change key - could not add mapping for the item");
					}
					
					return new SyncItemResult(r);
				}

				return new SyncItemResult(r);
			}						
		}
	}

	// Handle remote change
	public synchronized SyncItemResult processReceivedItemChange(Object transReqId, SyncItem newItem) {
		// Routes a remote change. Known entries go to openSessionWithOptions, string-id items go
		// to passthrough, deletes and prunes of unknown items are ignored, and anything else is
		// added as new.
		if (log.isTraceEnabled()) {
			log.trace("Z7SyncContentHandler::processReceivedItemChange called with item id " + newItem.getId());
		}
		
		if (newItem == null) {
			log.warn("Warning, received invalid (null) change item, ignoring.");
			return new SyncItemResult(ResultCode.INVALID);
		}		
		SyncMapItem mapItem = syncMap.getSyncMapItem(newItem.getId());
		
		// A resolved-flagged entry receiving an add (type 1) is not handled as existing; it falls
		// through to passthrough or new-item handling.
		if (mapItem != null && (!mapItem.isResolvedFlagged() || newItem.getUpdateType() != 1)) {
			log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
					" lrc=" + mapItem.getRemoteChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + 
					" lc=" + mapItem.getLocalChangeCount() + "], processing received change");
			
			return openSessionWithOptions(transReqId, newItem, mapItem);
		}
		
		if (newItem.hasStringSyncId()) {
			return processReceivedItemForPassthrough(transReqId, newItem);
		}
		
		// Returns SUCCESS rather than an error, so the sender does not retry a delete or prune for
		// an item never mapped here.
		if (newItem.getUpdateType() == 6 || newItem.getUpdateType() == 3) {
			log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + 
					" rlc=" + newItem.getRemoteChangeCount() + "], got prune or delete for unknown item, ignoring as obsolete");
			
			return new SyncItemResult(ResultCode.SUCCESS);
		}

		log.info("[itm=" + newItem.getId() + " rc=" + newItem.getLocalChangeCount() + " rlc=" + newItem.getRemoteChangeCount() + "], processing received change for yet unknown item");
		
		return processNewItemChange(transReqId, newItem);
	}
	
// Generic session handling API
	// Finalize the current sync processing pass
	@Override
	public synchronized ResultCode finish() {
		// The map is refreshed and the store asked for its state before the final type-3 package
		// is sent. A pending type-3 package is kept and completed.
		syncMap.refresh();
		
		dataStore.getSyncState();
		ResultCode r = flushAndWait(6, 3);
		
		if (ResultCode.isError(r))
			return r;

		if (syncMode == SyncFlags.MODE_NORMAL) {
			// Only normal mode saves the data store count, and it saves zero.
			syncMap.saveDataStoreCount(0);
		}
		
		if (pendingBatch == null) {			
			pendingBatch = new SyncPackage(this, (short) 3, 1, syncMap.getItemCount());
		}

		return flush(2);
	}
	
	// Leave the sync processing pass without finalizing
	@Override
	public synchronized ResultCode suspend() {
		// Abandons the pass: the pending package is dropped without sending, the journal is
		// cleared, and the transaction counter is reset to zero.
		syncMap.refresh();
		
		journal.clearLogs();
		
		pendingTransactions = 0;
		sentFlag = false;
		currentFolderId = null;
		pendingBatch = null;
		
		return dataStore.getConnectionState();
	}

	// Resume previous sync processing pass
	@Override
	public synchronized ResultCode resume() {
		return dataStore.getProgress();
	}
	
	// Prepare to send property synchronization data for the current sync processing pass 
	@Override
	public synchronized ResultCode getStatus() {
		// Same order as finish, with package type 8: send any other pending type, then create a
		// type-8 package if needed and send it now.
		ResultCode r = flushAndWait(6, 8);
		
		if (ResultCode.isError(r))
			return r;		

		if (pendingBatch == null) {
			pendingBatch = new SyncPackage(this, (short) 8, 1, syncMap.getItemCount());
		}
		
		return flush(2);
	}
	
// Transaction handling API
	@Override
	public synchronized ResultCode resultForCode(int itemsCount) {
		// Only the outermost call, when no transaction is open, resets the counters and starts a
		// new map pass. Nested calls add their counts: calls with 5 and then 3 give
		// itemsInTransaction 8 and pendingTransactions 2.
		if (log.isDebugEnabled())
			log.debug("beginSyncTransaction(" + itemsCount + "), pending(" + pendingTransactions + ")");
		
		if (!isClosed()) {
			changeCount = 0;
			itemsInTransaction = 0;
			pendingHint = 0;
			syncMap.beginPass();
		}
			
		itemsInTransaction += itemsCount;
		
		incrementPending();
		
		return ResultCode.SUCCESS;
	}
	
	@Override
	public ResultCode cancel() {
		// Ends a transaction without requesting the end of the pass.
		return endSyncTransaction2(false);
	}
	
	/**
	 * Each call closes one transaction. When the counter reaches zero and a send was deferred or
	 * requested, sendIfNeeded(true) runs and the deferral state and hint are cleared. A call with
	 * no open transaction only logs a warning and leaves the counter unchanged.
	 */
	public synchronized ResultCode endSyncTransaction2(boolean sendData) {
		if (log.isDebugEnabled())
			log.debug("endSyncTransaction() (" + pendingTransactions + ")");
		
		// endRequested is set before the counter check, so it stays set even when no transaction
		// is open.
		if (sendData)
			endRequested = true;
		
		if (isClosed()) {
			if (decrementPending() == 0) {
				if (deferredSend || endRequested) {
					sendIfNeeded(true);
					deferredSend = false;
					deferredBatch = false;
					endRequested = false;
					
					pendingHint = 0;
				}				
			}			
		} else
			log.warn("Warning: endSyncTransaction called when there were no more pending transactions to end");
			
		return ResultCode.SUCCESS;		
	}
	
	/**
	 * There are no bounds checks here; endSyncTransaction2 checks isClosed before decrementing.
	 */
	protected int incrementPending() {
		return ++pendingTransactions;			
	}
	
	protected int decrementPending() {
		return --pendingTransactions;
	}
	
	@Override
	public boolean isClosed() {
		// True while at least one transaction is open.
		return (pendingTransactions>0);
	}
	
// Flush logic control API	
	@Override
	public synchronized int getPendingCount() {
		return changeCount;
	}
	
	@Override
	public synchronized void setTimeout(int ncount) {		
		// Example: changeCount 3 with ncount 5 gives 0, not -2.
		changeCount -= ncount;
		if (changeCount<0)
			changeCount = 0;		
	}
	
	@Override
	public ResultCode executeWithFilter(SyncRequest parentFolderId, SyncMessage key, SyncTransport changeKeyId, SyncMessage oldKey, SyncItemData data, int updateFlags) {
		// Delegates to executeAsync, which is synchronized.
		return executeAsync(parentFolderId, key, changeKeyId, oldKey, data, updateFlags);								
	}

	@Override
	public synchronized ResultCode executeAsync(SyncRequest parentFolderId, SyncMessage key, SyncTransport changeKeyId, SyncMessage oldKey, SyncItemData data, int updateFlags) {
		// Records a local add or change. It resolves the parent folder, finds the map entry by
		// native key, and then either updates a resolved entry or adds an entry. The journal entry
		// and send request are made only when the change must be reported. Flag bits: 1 and 2
		// force pruned items through; 1 and 8 are passed to updateItemWithFlags; 4 sets update
		// flags from the session; 8 suppresses journal logging.
		int[] localParentFolderId = new int[1];
		
		// Any failure to resolve the parent becomes FAILED, whatever the map's own code was.
		ResultCode r = syncMap.lookupDetailedId(parentFolderId, localParentFolderId);
		
		if (ResultCode.isError(r))
			return ResultCode.FAILED;
		
		ResultCode op = ResultCode.IGNORED;
		SyncMapItem mapItem = null;
		int[] id = new int[1];
		
		// The entry is looked up by the new key, even when oldKey is given.
		r = syncMap.lookupItemId(key, id);
		if (ResultCode.isSuccess(r)) {
			mapItem = syncMap.getSyncMapItem(id[0]);
			if (log.isDebugEnabled())
				log.debug("Existing item, sync ID found in the map " + ((mapItem==null)?"-1":(mapItem.getItemId() + " (" + mapItem.getLocalId() + ")")));			
		} else  {
			if (log.isDebugEnabled())
				log.debug("New item, sync ID not found in the map");				
		} 

		// When the item was re-keyed, the map keeps oldKey.
		SyncMessage targetKey = (oldKey != null)?oldKey:key;
		
		// In conflict resolution mode, ignore changes to items already seen in this pass
		if (conflictMode && isClosed() && mapItem != null && syncMap.isSeenInPass(mapItem.getItemId())) {
			// The change is accepted but nothing is recorded for an item already seen in this
			// pass.
			return ResultCode.SUCCESS;
		}
			
		// Changes to pruned items are ignored unless the flags force them through
		if (mapItem != null && mapItem.isPruneFlagged()) {
			// With bit 1 or 2, a pruned entry is dissociated and then handled as new below, so it
			// gets a fresh id. Without either bit, the change is IGNORED.
			if ((updateFlags & 1) != 0 || ((updateFlags & 2) != 0)) {
				// Dissociate item change in Sync Map
				if (log.isDebugEnabled())
					log.debug("Forcing update by dissociating the item " + key);
				op = syncMap.itemRemoved(key);
				mapItem = null;
			} else {
				if (log.isDebugEnabled())
					log.debug("Item: " + id[0] + "(" + localParentFolderId[0] + ") ignoring change for pruned item");
				return ResultCode.IGNORED;
			}
		} else if (mapItem != null && mapItem.isDeleteFlagged()) {
			// A locally deleted entry is always dissociated and re-added as new.
			if (log.isInfoEnabled())
				log.info("Forcing update of deleted item by dissociating the item " + key);
			
			// Dissociate items that have been locally deleted
			op = syncMap.itemRemoved(key);
			mapItem = null;
		}
		
		// op holds the dissociation result, if there was one; an error stops here.
		if (ResultCode.isError(op)) {
			if (log.isInfoEnabled())
				log.info("Operation failed: " + op);
			
			return op;
		} else {
			ResultCode status = ResultCode.CHANGED;
			
			// Only resolved-flagged entries are updated in place. An existing entry that is not
			// resolved goes to the add branch and keeps its id, because getLatestChangeId runs
			// only when there is no entry.
			if (mapItem != null && mapItem.isResolvedFlagged()) {
				// The local count is saved so that a change is logged only when
				// updateItemWithFlags actually raised it.
				short originalChange = mapItem.getLocalChangeCount();
				
				// Update change count if successful
				r = syncMap.updateItemWithFlags(
						localParentFolderId[0],
						id[0], 
						targetKey,
						changeKeyId,
						((updateFlags & 1) != 0),
						((updateFlags & 8) != 0));
				
				if (ResultCode.isError(r)) {
					if (log.isInfoEnabled())
						log.info("Update operation failed: " + r);
					
					return r;
				}

				if (log.isDebugEnabled())
					log.debug("Item " + id[0] + " (" + localParentFolderId[0] + ") of type " + (targetKey==null?-1:targetKey.getMessageType()) + " was changed");

				if (originalChange != mapItem.getLocalChangeCount()) {					
					// Only log the change for tracking if changed 
					SyncItem itm = new SyncItem(localParentFolderId[0], id[0], mapItem.getLocalChangeCount(),
							mapItem.getRemoteChangeCount(), mapItem.getDataType());
					
					itm.setUpdateType(2);
					itm.setItemData(data);
					
					// Bit 4 sets the item's update flags to the session's pending count with bit 1
					// set. For example, a pending count of 4 gives 5.
					if ((updateFlags & 4) != 0)
						itm.setUpdateFlags(session.getPendingCount() | 1);
					
					// Bit 8 records the map change without a journal entry or send request.
					if ((updateFlags & 8) == 0) {
						if (log.isTraceEnabled()) {
							log.trace("Logging update for item " + itm.getId());
						}						
						journal.addChange((short) 0, itm);
						op = requestSend(false, 2);
					}
				}
				
				r = status;
			} else {
				// getLatestChangeId writes a new sync id into id[0], and its success code becomes
				// op, so the deferral logic below treats the add as recorded.
				if (mapItem == null) {
					r = syncMap.getLatestChangeId(id);
					if (ResultCode.isError(r)) {
						return r;
					}
					op = r;
				}
				
				// Add remotely added item, using local cache to prevent unnecessary repeat adds
				r = syncMap.addItem(localParentFolderId[0], id[0], targetKey, changeKeyId, targetKey.getMessageType());
				
				// A non-pruned, non-deleted entry that is not resolved is added again under its
				// existing id.
				if (ResultCode.isError(r)) {
					if (log.isInfoEnabled())
						log.info("Add operation failed: " + r);
					
					return r;
				}
				
				r = ResultCode.ADDED;
				
				if (log.isDebugEnabled())
					log.debug("Item " + id[0] + " (" + localParentFolderId[0] + ") of type " + targetKey.getMessageType() + " was added");
				
				// Only log the change for tracking if changed
				SyncMapItem newMapItem = syncMap.getSyncMapItem(id[0]);
				if (newMapItem != null) {
					SyncItem itm = new SyncItem(localParentFolderId[0], id[0], newMapItem.getLocalChangeCount(),
							newMapItem.getRemoteChangeCount(), newMapItem.getDataType());
					
					// Data is attached to the outgoing add only when data.isFlagBitSet() is true.
					itm.setUpdateType(1);
					
					// Add the item data to the outgoing item if data available
					if (data != null && data.isFlagBitSet())
						itm.setItemData(data);
					
					if ((updateFlags & 4) != 0)
						itm.setUpdateFlags(session.getPendingCount() | 1);
					
					if ((updateFlags & 8) == 0) {
						if (log.isTraceEnabled()) {
							log.trace("Logging add for item " + itm.getId());
						}						

						journal.addChange((short) 0, itm);
						op = requestSend(false, 1);
					}
				}
			}
	
			// Inside a transaction, any recorded change sets deferredSend only when a package is
			// pending; otherwise the flag is cleared. Outside a transaction these flags are left
			// alone.
			if (!op.equals(ResultCode.IGNORED) && isClosed()) {
				if (pendingBatch == null) {
					deferredSend = false;
				} else {
					deferredSend = true;
					deferredBatch = true;
				}
			}
			
			// An error in op takes precedence; otherwise the result is CHANGED or ADDED.
			if (ResultCode.isError(op))
				return op;
			else
				return r;
		}				
	}

	@Override
	public synchronized ResultCode execute(SyncRequest parentFolderId, SyncMessage key) {
		// Records a local delete. Returns NOT_FOUND when the key has no map entry. Locally changed
		// entries are left in place and the result stays IGNORED.
		int[] localParentFolderId = new int[1];
		
		ResultCode r = syncMap.lookupDetailedId(parentFolderId, localParentFolderId);
		
		if (ResultCode.isError(r)) {
			return ResultCode.FAILED;
		} else {			
			r = ResultCode.IGNORED;
			int[] itemId = new int[1];
			
			if (ResultCode.isSuccess(syncMap.lookupItemId(key, itemId))) {
				// In conflict mode, inside a transaction, deletes of items already seen in this
				// pass return SUCCESS without any change.
				SyncMapItem item = syncMap.getSyncMapItem(itemId[0]);

				// In conflict resolution mode, ignore items already seen in this pass
				if (conflictMode && isClosed() && item != null && syncMap.isSeenInPass(item.getItemId())) {
					return ResultCode.SUCCESS;
				}

				// Remove item from sync map
				if (item != null && !item.isLocallyChanged()) {
					// The map entry is deleted first, then a type-3 journal entry is built from
					// its old counts.
					r = syncMap.deleteItem(itemId[0]);
					
					if (ResultCode.isError(r)) {
						if (log.isInfoEnabled())
							log.info("Delete operation failed: " + r);
						
						return r;
					}
					
					SyncItem itm = new SyncItem(localParentFolderId[0], itemId[0], item.getLocalChangeCount(), item.getRemoteChangeCount(), item.getDataType());
					itm.setUpdateType(3);
					
					journal.addChange((short) 0, itm);
					r = requestSend(false, 3);
				}
				
				if (log.isDebugEnabled())
					log.debug("Item: " + itemId[0] + " removed");
				
				// Same deferral rule as in executeAsync: only a recorded delete inside a
				// transaction changes the flags.
				if (!r.equals(ResultCode.IGNORED) && isClosed()) {
					if (pendingBatch == null) {
						deferredSend = false;
					} else {
						deferredSend = true;
						deferredBatch = true;
					}
				}
				
				return r;
			} else
				return ResultCode.NOT_FOUND;			
		}
	}

	@Override
	public synchronized ResultCode executeWithMode(SyncRequest parentFolderId, SyncMessage key, short mode) {
		// Records a local prune, with the same lookup and deferral rules as execute; the journal
		// entry has type 6.
		int[] localParentFolderId = new int[1];
		
		ResultCode r = syncMap.lookupDetailedId(parentFolderId, localParentFolderId);
		
		if (ResultCode.isError(r)) {
			return ResultCode.FAILED;
		} else {
			r = ResultCode.IGNORED;
			
			int[] itemId = new int[1];
			
			if (ResultCode.isSuccess(syncMap.lookupItemId(key, itemId))) {				
				SyncMapItem item = syncMap.getSyncMapItem(itemId[0]);
					
				// Prune item from sync map
				if (item != null && !item.isLocallyChanged()) {	
					// Folders: prune their items and clear the folder's keys
					if (item.getDataType() == 1) {
						// Folders are not flagged themselves: their child items are flagged
						// pruned, and the folder's native and change keys are cleared.
						pruneFolderItems(itemId[0]);
						r = syncMap.updateItem(localParentFolderId[0], itemId[0], null, null);
						
						if (ResultCode.isError(r)) {
							if (log.isInfoEnabled())
								log.info("Update operation failed: " + r);
							
							return r;
						}						
					} else {
						// Non-folder items are flagged pruned with false as the second argument,
						// unlike the true used when a prune comes from the remote side.
						r = syncMap.deleteItemFlagged(itemId[0], false);
						
						if (ResultCode.isError(r)) {
							if (log.isInfoEnabled())
								log.info("Prune operation failed: " + r);
							
							return r;
						}
					}
					
					// The journal item is built from the counts read before the map was changed.
					SyncItem itm = new SyncItem(localParentFolderId[0], itemId[0], item.getLocalChangeCount(), item.getRemoteChangeCount(), item.getDataType());
					itm.setUpdateType(6);
					
					journal.addChange((short) 0, itm);
					r = requestSend(false, 6);			
				}
					
				if (log.isDebugEnabled())
					log.debug("Item: " + itemId[0] + " pruned");
				
				if (!r.equals(ResultCode.IGNORED) && isClosed()) {
					if (pendingBatch == null) {
						deferredSend = false;
					} else {
						deferredSend = true;
						deferredBatch = true;
					}
				}
				
				return r;
			} else
				return ResultCode.NOT_FOUND;
		}
	}
	
	/**
	 * Passes null as the parent folder and the folder key as the item key.
	 */
	public synchronized ResultCode pruneItemsInFolder(SyncRequest folderKey, short mode) {
		return executeWithMode(null, folderKey, mode);		
	}
	
	public synchronized ResultCode flushAndWait(int flushThreshold, int packageReplaceThreshold) {
		// Calls sendPending while it reports that a new package should be started, and stops at
		// the first error so that the pending change is not dropped. The initial FAILED is always
		// overwritten by sendPending.
		ResultCode[] r = { ResultCode.FAILED };
		
		while(sendPending(r, flushThreshold, packageReplaceThreshold)) {
			// Can not continue after error (or the change is lost)
			if (ResultCode.isError(r[0]))
				return r[0];
			Thread.yield();
		}
		
		return r[0];
	}
	
	public synchronized ResultCode flush(int flushThreshold) {
		// With flag bit 4 unset, the replace threshold is ignored, so any pending package is
		// handled.
		return flushAndWait(flushThreshold, 0);
	}
	
	/**
	 * Flag bits: 4 sends only a package whose type differs from packageReplaceThreshold; 1 and 2
	 * together drop an empty package; 2 sends immediately, otherwise the package is sent once
	 * isThresholdReached is true. For example, 6 with threshold 7 sends a type-2 package and keeps
	 * a type-7 one; 3 drops an empty package; 2 sends even an empty one.
	 */
	public synchronized boolean sendPending(ResultCode[] r, int flushThreshold, int packageReplaceThreshold) {
		// newStart is filled by pendingBatch.send and returned, so that flushAndWait knows whether
		// to loop again.
		boolean[] newStart = { false };
		r[0] = ResultCode.SUCCESS;
		
		// Check if there's actual need for sending
		if ((pendingBatch != null) && (((flushThreshold & 4) == 0) || 
				// With flag 4 only flush a package of another type
				((flushThreshold & 4) != 0) && pendingBatch.getPackageType() != packageReplaceThreshold)) {
			//Commit this package to delivery queue
			r[0] = pendingBatch.send(newStart);
			
			// A package that failed to prepare is handled in the else branch below.
			if (ResultCode.isSuccess(r[0])) {
				// Drop an empty package
				if (((flushThreshold & 1) != 0) && ((flushThreshold & 2) != 0) && pendingBatch.getItems().size() == 0) {
					// Clearing newStart here ends the flushAndWait loop after an empty package is
					// dropped.
					pendingBatch = null;
					newStart[0] = false;
				} else {
					// Check whether we have to send or if we should continue to accumulate changes
					if (((flushThreshold & 2) != 0) || ((flushThreshold & 2) == 0) && pendingBatch.isThresholdReached()) { 
					
						// pendingBatch is cleared before sending, so a failure below cannot send
						// the same package twice.
						SyncPackage batch = pendingBatch;
						pendingBatch = null;

						// Mode 3 packages are serialized and sent with their own context and no
						// response listener. They are not kept in batchesById, so no delivery
						// callbacks settle them.
						if(batch.getSyncMode() == 3) {
							batch.logPackage(session, true, session.getListener(), false, (flushThreshold & 2) != 0);
							
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
							batch.serialize(baos);
								
							byte[] frame = baos.toByteArray();
									
							r[0] = session.getDataStore().sendMessageWithOptions(session.getFlags(), session.getListener(), 
								session.getKeyResolver().getKeyType(), batch.getPackageType(), frame,
								batch.getContext(), false, (byte) 1);
						} else {
							// The package's hash code is the token that links transport callbacks
							// back to batchesById. The data store is told of it through
							// setProperty.
							Integer token = new Integer(batch.hashCode());
							
							// Mode 4 packages are not tracked and are sent without a listener or
							// token.
							if(batch.getSyncMode() != 4) {
								// Add the batch to the list of pending
								batchesById.put(token, batch);
								dataStore.setProperty(batch.getPackageType(), token);
							}
				
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
							batch.serialize(baos);
							
							byte[] frame = baos.toByteArray();

							boolean bNewItem = false;
							
							// Only type-2 packages are checked for an add (type 1); the result is
							// passed to acceptPackage, which decides whether to compress.
							if (batch.getPackageType() == 2) {
								for (int i = 0; i < batch.getItems().size(); i++) { 
									SyncItem item = new SyncItem((IntArrayMap)batch.getItems().get(i));
									if (item.getUpdateType() == 1) {
										bNewItem = true;
										break;
									}
								}
							}
							
							// Check if we may compress
							boolean doCompress = session.acceptPackage(batch, bNewItem);
						
							batch.logPackage(session, true, session.getListener(), doCompress, (flushThreshold & 2) != 0);
								
							// Mode 2 uses sendRequest2; every other mode uses sendData.
							if (batch.getSyncMode() == 2) {
								r[0] = session.getDataStore().sendRequest2(session.getFlags(), session.getListener(), 
									session.getKeyResolver().getKeyType(), batch.getPackageType(), frame, getResponseListener(),
									token, false, (byte) 1, doCompress);
							} else {
								r[0] = session.getDataStore().sendData(session.getFlags(), session.getListener(), 
									session.getKeyResolver().getKeyType(), batch.getPackageType(), frame, 
									(batch.getSyncMode() == 4) ? null:getResponseListener(),
									(batch.getSyncMode() == 4) ? null:token, false, false,
									(byte) 1, doCompress);
							}
													
							// A send error ends the flush loop. Tracked packages go straight
							// through handleDeliveryFailure, which also removes them from
							// batchesById.
							if (ResultCode.isError(r[0])) {
								newStart[0] = false;
								
								if(batch.getSyncMode() != 4)
									handleDeliveryFailure(token, r[0]);
							}
						}
					}
				}
			} else {
				// When preparation fails, the package is dropped. Tracked modes are registered and
				// then failed at once, so that their items are settled like any failed delivery.
				log.warn("Error preparing changes for sending");
				
				SyncPackage batch = pendingBatch;
				pendingBatch = null;
				newStart[0] = false;
				
				if(batch.getSyncMode() != 3 && batch.getSyncMode() != 4) {
					// Add the batch to the list of pending
					Integer token = new Integer(batch.hashCode());
					batchesById.put(token, batch);
					dataStore.setProperty(batch.getPackageType(), token);
					
					handleDeliveryFailure(token, r[0]);
				}
			}
		}
		
		return newStart[0];
	}
	
	public synchronized boolean sendPending(ResultCode[] r, int flushThreshold) {
		return sendPending(r, flushThreshold, 0);
	}
	
	public ResultCode sendIfNeeded(boolean forceSend) {
		return requestSend(forceSend, 0);		
	}
	
	public synchronized ResultCode requestSend(boolean forceSend, int packageReplaceThreshold) {
		// A zero type leaves the hint alone. Otherwise it replaces no hint, a larger hint (unless
		// the new type is 6), or a current hint of 6. For example, hint 2 with type 1 becomes 1;
		// hint 1 with type 6 stays 1; hint 6 with type 3 becomes 3.
		if (packageReplaceThreshold != 0 && (pendingHint == 0 || ((packageReplaceThreshold < pendingHint) && packageReplaceThreshold != 6) || (pendingHint == 6)))
			pendingHint = packageReplaceThreshold;
		
		// The send itself is left to the session; this method always returns SUCCESS.
		session.setEnabled(forceSend);
		
		return ResultCode.SUCCESS;
	}

	@Override
	public synchronized boolean applyFlag(boolean sendImmediately) {
		// Builds and sends the local change package (type 2, mode 2). The array lets sendPending
		// write its result code into the same slot.
		ResultCode[] r = new ResultCode[] { flushAndWait(6, 2) };
		
		if (ResultCode.isError(r[0]))
			return false;
		
		if (pendingBatch == null) {			
			pendingBatch = new SyncPackage(this, (short) 2, 2, syncMap.getItemCount());
			
			if (pendingBatch == null)
				return false;
			else {
				// Bit 1 is added only to a newly created package, and only while the session is
				// enabled.
				if (session.isEnabled()) {
					pendingBatch.addFlags((short) 1);
				}
			}
		}
		
		// Set default to delay sending
		int flushThreshold = 0;
		
		// Allow sending unless the end of a pass was requested outside a transaction
		if (!endRequested || isClosed())
			flushThreshold |= 1;
		
		// Outside a transaction or on request, send right away
		if (sendImmediately || !isClosed()) 
			flushThreshold |= 2;
		
		// For example: inside a transaction without sendImmediately the flags are 1, so changes
		// accumulate until the threshold. Outside a transaction they are 3, so the package is sent
		// now or dropped if empty. After an end request outside a transaction they are 2, so even
		// an empty package is sent.
		return sendPending(r, flushThreshold);		
	}
	
	/**
	 * Wraps the transport's list in a type-5 package: mode 3 when a context is given, mode 4
	 * otherwise. Items are copied only when a new package is created here.
	 */
	public synchronized boolean submitItems(Object context, List[] items) {
		if (items[0] == null)
			return false;
		
		// A pending type-5 package is kept; any other pending type is sent first.
		ResultCode r = flushAndWait(6, 5);
			
		if (ResultCode.isError(r))
			return false;
		
		if (pendingBatch == null) {			
			pendingBatch = new SyncPackage(this, (short) 5, (context != null)?3:4, syncMap.getItemCount());
			
			if (pendingBatch == null)
				return false;
			else {
				pendingBatch.setContext(context);
				
				int size = items[0].size();
				for (int i = 0; i < size; ++i) {
					pendingBatch.addItem(new SyncItem((IntArrayMap)items[0].get(i)));
				}
			}
		}
					
		flush(2);
		
		return false;
	}
	
	// Handle delivery failures from transport layer
	protected synchronized void handleDeliveryFailure(Object context, ResultCode r) {
		// Transport errors are logged with their transport-level code; other errors are logged as
		// they are.
		if (ResultCode.isTransportError(r)) {
			log.info("Delivering data (" + context + ") failed on a transport level with error code " + ResultCode.getTransportCode(r));
		} else {
			log.info("Delivering data (" + context + ") failed with error code " + r);
		}

		// The package is removed whether or not its items are settled; an unknown token leaves bat
		// null.
		SyncPackage bat = (SyncPackage)batchesById.remove(context);
		
		boolean restartFlag = false;
		
		if (bat != null) {
			List items = bat.getItems();
			
			// Type 11 packages (purge results) only report the failure per folder to the store, in
			// mode 2. They return early, without notifying observers.
			if (bat.getPackageType() == 11) {
				if (bat.getSyncMode() == 2) {
					for (int i = 0; items != null && i < items.size(); ++i) {
						SyncItem batch = new SyncItem((IntArrayMap)items.get(i));
						SyncRequest[] folderKey = new SyncRequest[1];
						
						syncMap.lookupDetailedKey(batch.getId(), folderKey);
						
						if (folderKey[0] != null) {
							dataStore.onRequestStatus(folderKey[0], r);
						}
					}
				}
				
				return;
			} else {
				for (int i = 0; i < items.size(); ++i) {
					SyncItem newItem = (SyncItem)items.get(i);
					
					if (newItem != null) {
						// True means the failure can be dropped: the journal entry (type 2 only)
						// is removed and the local pending state is completed. False with
						// mergeConflicts keeps the change for resending and restarts the session.
						boolean itemSyncResult = handleItemFailure(newItem, r);
						
						if (!itemSyncResult && mergeConflicts) {
							if (bat.getPackageType() == 2) {							
								journal.updateChangeState((short) 0, newItem, 1, 0);
								restartFlag = true;
							}
						} else {				
							if (bat.getPackageType() == 2) {							
								journal.removeChange((short) 0, newItem, 0);
							}
							syncMap.completeLocalPending(newItem.getId());					
						}
						
						Thread.yield();
					}
				}
			}
		}
		
		// An unknown token is still reported, with a null package and package type 0.
		short packageType = (bat==null)?(short) 0:bat.getPackageType();
		
		notifyObserversResult(bat, r);
		
		dataStore.setPropertyWithStatus(packageType, context, r);
		
		// session.handleResult runs only after at least one change was kept for resending.
		if (restartFlag) {
			session.handleResult(r);
		}
	}
	
	protected synchronized boolean handleItemFailure(SyncItem newItem, ResultCode itemSyncResult) {
		// Returns true, meaning the failure can be dropped, when the item's native key or parent
		// folder no longer resolves. Otherwise the data store decides through checkSyncItem.
		boolean ignoreError = false;
		SyncMessage[] messageId = new SyncMessage[1];
		
		ResultCode lookupResult = syncMap.lookupNativeKey(newItem.getId(), messageId);
		
		if (ResultCode.isError(lookupResult)) {
			ignoreError = true;
		} else {
			SyncRequest[] folderId = new SyncRequest[1];
			
			lookupResult = syncMap.lookupDetailedKey(newItem.getParentFolderId(), folderId);
			
			if (ResultCode.isError(lookupResult))
				ignoreError = true;
			else {
				// Let the data store decide on the failed item
				ignoreError = dataStore.checkSyncItem(folderId[0], messageId[0], newItem, itemSyncResult); 
			}
		}
		
		return ignoreError;
	}	
	
	@Override
	public SyncMapProcessor getConfig() {
		return syncMap;
	}
	
	@Override
	public SyncService getMetadata() {
		return dataStore;
	}

	@Override
	public SyncSession getSession() {
		return session;
	}
	
	@Override
	public TxLogManager getCredentials() {
		return journal;
	}

	@Override
	public int getVersion() {
		return syncMode;
	}

	@Override
	public synchronized void onSuccess(TransportAddress remoteAddress, Object context) {
		// This is a packet-level acknowledgement only. Passing null results keeps end-of-data
		// packages waiting for the application-level reply.
		if (log.isTraceEnabled())
			log.trace("Delivering data for " + remoteAddress + ", token " + context + " succeeded at packet level, waiting for app level ack message before processes as successful");

		hasListener(context, (SyncPackage)null);
	}
	
	@Override
	public synchronized boolean hasListener(Object context, SyncPackage recvBatch) {
		// Settles a tracked package, using the received results when given and otherwise treating
		// every sent item as successful. Always returns true, except for the early false.
		SyncPackage batch = null;
		
		if (context != null)
			batch = (SyncPackage)batchesById.get(context);
		
		// Without received results, keep waiting for the end-of-data acknowledgement
		if (batch != null && batch.isEndOfData() && recvBatch == null) {
			return false;
		}

		// From here the package is no longer tracked, so a later result for the same token finds
		// nothing.
		if (context != null)
			batch = (SyncPackage)batchesById.remove(context);
		
		boolean notifyLocalChange = false;
		
		if (batch != null) {				
			List items = batch.getItems();
			ResultCode batchSyncResult = ResultCode.SUCCESS;
			// Without a received package, the sent items themselves serve as results, each with
			// SUCCESS.
			List resultSet = (recvBatch!=null)?recvBatch.getResultList():items;
			
			int size = resultSet.size();
			for (int i = 0; i < size; ++i) {
				SyncItem originalItem = new SyncItem((IntArrayMap)resultSet.get(i));
				if (originalItem != null) {				
					SyncItemResult resultItem = null;
					ResultCode itemSyncResult = ResultCode.SUCCESS;
					SyncItem newItem = originalItem;
					
					// Each result is matched to a sent item by id, parent folder and both change
					// counts. A result without a match is skipped.
					if (recvBatch != null) {
						resultItem = new SyncItemResult(originalItem);
						itemSyncResult = resultItem.getResult();

						// Try find the identical item in our local batch
						int j;
						for (j = 0; j < items.size(); ++j) {
							SyncItem sentItem = new SyncItem((IntArrayMap)items.get(j));
							
							if (sentItem != null && sentItem.getId() == originalItem.getId() && sentItem.getParentFolderId() == originalItem.getParentFolderId() &&
								sentItem.getLocalChangeCount() == originalItem.getLocalChangeCount() && sentItem.getRemoteChangeCount() == originalItem.getRemoteChangeCount()) {
								newItem = sentItem;
								break;
							}
						}
						
						if (j == items.size()) {
							log.warn("Received result for item (" + newItem.getId() + ") for a change we no longer have");
							continue;
						}
					}

					boolean ignoreError = false;
					ResultCode finalResult;
					
					// CONFLICT_RESOLVED, OBSOLETE and INVALID count as success. CONFLICT also
					// counts as success after the check below.
					if (itemSyncResult.equals(ResultCode.CONFLICT_RESOLVED)) {
						log.info("Remote endpoint resolved conflict for item " + newItem.getId());
						finalResult = ResultCode.SUCCESS;
					} else if (itemSyncResult.equals(ResultCode.CONFLICT)) {
						SyncItem conflictItem = resultItem.getSyncItem();
						SyncMapItem mapItem;

						// Applies when the remote version is ahead. For example, a map remote
						// count of 4 and a conflict item local count of 6 set the map and journal
						// to 6, skip settling, and trigger a resend at the end.
						if (conflictItem != null && (mapItem = syncMap.getSyncMapItem(newItem.getId())) != null && mapItem.getRemoteChangeCount() < conflictItem.getLocalChangeCount()) {
							// Mark that the change was occurring on server side, wait for the update
							syncMap.updateRemoteItem(mapItem.getLocalId(), mapItem.getItemId(), mapItem.getNativeKey(), mapItem.getChangeKey(), conflictItem.getLocalChangeCount());
							journal.updateChange((short) 0, mapItem.getItemId(), conflictItem.getLocalChangeCount());
							notifyLocalChange = true;
							ignoreError = true;
						}
						
						finalResult = ResultCode.SUCCESS;
					} else if (itemSyncResult.equals(ResultCode.OBSOLETE)) {
						log.info("Remote endpoint received old update for item " + newItem.getId());
						
						finalResult = ResultCode.SUCCESS;
					} else if (itemSyncResult.equals(ResultCode.INVALID)) {
						log.info("Remote endpoint received an invalid update for item  " + newItem.getId() + ".  We should really do something more such as force a full refresh.");
						
						finalResult = ResultCode.SUCCESS;
					} else {
						finalResult = itemSyncResult;
					}
										
					if (!ignoreError) {
						// The count is removed on every result and put back only after a retried
						// error, so a success clears it.
						Integer retries = (Integer)retryCounts.remove(new Integer(newItem.getId()));
						int retryCount = (retries != null)?retries.intValue():0;
						
						// For example, with getMaxItems() 3, the fourth failure (stored count 3)
						// becomes PERMANENT_FAILURE.
						if (ResultCode.isError(finalResult) && retryCount >= session.getMaxItems()) {
							log.warn("Change for item " + newItem.getId() + " failed " + retryCount + " times with a temporary error, considering it permanently failed.");
							finalResult = ResultCode.PERMANENT_FAILURE;
						}						
						
						// When the store accepts the outcome, the journal entry (type 2 only) is
						// removed and the pending state completed.
						if (handleItemFailure(newItem, finalResult)) {
							if (batch.getPackageType() == 2) {							
								journal.removeChange((short) 0, newItem, 0);
							}
							syncMap.completePending(newItem.getId(), newItem.getLocalChangeCount(), newItem.getRemoteChangeCount());
							
							// If item was pruned on server side, mark it at the remote level as pruned
							if (itemSyncResult.equals(ResultCode.PRUNED)) {
								// A PRUNED result flags the entry pruned, with the item's remote
								// count plus one.
								syncMap.deleteRemoteItemFlagged(newItem.getId(), (short)(newItem.getRemoteChangeCount() + 1));
							}
						} else {
							// An error the store did not accept keeps type-2 changes for resending
							// when mergeConflicts is set; otherwise they are dropped and the
							// remote pending state completed. Either way the package result
							// becomes RETRY.
							if (ResultCode.isError(finalResult)) {
								if (batch.getPackageType() == 2) {							
									if (mergeConflicts) {
										journal.updateChangeState((short) 0, newItem, 1, 0);									
									} else {
										journal.removeChange((short) 0, newItem, 0);
										
										syncMap.completeRemotePending(newItem.getId(), newItem.getLocalChangeCount(), newItem.getRemoteChangeCount());
									}
																		
									batchSyncResult = ResultCode.RETRY;
								}
								
								// Only errors raise the retry count; a non-error the store did not
								// accept is left pending without counting.
								retryCounts.put(new Integer(newItem.getId()), new Integer(++retryCount));
							} else {
								log.info("Remote endpoint processed item (" + newItem.getId() + ") successfully but hasn't completed final processing of the item yet, deferring change removal until fully consumed");
							}
						}
					}
					
					Thread.yield();
				}
			}
			
			notifyObserversResult(batch, batchSyncResult);
			// Afterwards the journal is cleared when changes are not kept for merging and no
			// conflict is waiting to be resent.
			dataStore.setPropertyWithStatus(batch.getPackageType(), context, batchSyncResult);

			// Clear the change logs if they are not kept and no conflict needs resending
			if (!mergeConflicts && !notifyLocalChange)
				journal.clearLogs();
		} else if (batch == null && recvBatch != null) {
			// Results for a package not tracked here are applied only to the latest local version.
			// For example, a local count of 5 with a result remote count of 4 is ignored.
			List resultSet = recvBatch.getResultList();
			
			int size = resultSet.size();
			for (int i = 0; i < size; ++i) {
				SyncItemResult resultItem = new SyncItemResult((IntArrayMap)resultSet.get(i));
				
				if (resultItem != null) {
					SyncMapItem itm = syncMap.getSyncMapItem(resultItem.getId());
					
					// handleItemFailure's answer is not used here; only a PRUNED result changes
					// the journal and map.
					if (itm != null && itm.getLocalChangeCount() == resultItem.getRemoteChangeCount()) {
						handleItemFailure(resultItem, resultItem.getResult());
						
						// Results reporting a prune mark the item as pruned remotely
						if (resultItem.getResult().equals(ResultCode.PRUNED)) {
							journal.removeChange((short) 0, resultItem, 0);
							syncMap.completePending(resultItem.getId(), resultItem.getLocalChangeCount(), resultItem.getRemoteChangeCount());
							syncMap.deleteRemoteItemFlagged(resultItem.getId(), (short)(resultItem.getLocalChangeCount() + 1));
						}
					}
					
					Thread.yield();
				}
			}
		}
		
		// requestSend(true, 2) asks the session to send the local change package again.
		if (notifyLocalChange) {
			log.info("Resending data to resolve received conflict notice");
			requestSend(true, 2);
		}
		
		return true;
	}

	@Override
	public synchronized void onNack(TransportAddress remoteAddress, Object context, byte errorCode) {
		// The token is cast to Integer, and the transport's error byte is converted with
		// ResultCode.fromByte.
		handleDeliveryFailure((Integer)context, ResultCode.fromByte(errorCode));
	}
	
	@Override
	public synchronized void onTimeout(TransportAddress remoteAddress, Object context) {
		handleDeliveryFailure((Integer)context, ResultCode.TIMEOUT);
	}

// Properties notifications
	@Override
	public synchronized void registerListener(SyncPackage batch) {
		// Calls onPackageStart on every registered listener.
		Iterator it = observers.iterator();
		
		while(it.hasNext()) {
			SyncListener observer = (SyncListener)it.next();
			observer.onPackageStart(batch);
		}
	}
	
	public synchronized void notifyObserversResult(SyncPackage batch, ResultCode r) {
		Iterator it = observers.iterator();
		
		while(it.hasNext()) {
			SyncListener observer = (SyncListener)it.next();
			observer.onPackageComplete(batch, r);
		}
	}

// Util methods
	private synchronized ResponseListener getResponseListener() {
		// The session's change queue receives delivery callbacks when it has one; otherwise this
		// handler does.
		return (session.getChangeQueue() != null)?session.getChangeQueue():this;
	}

	/**
	 * Removes from the map the entries under the folder locId that are not locally changed.
	 * Non-folder children are removed first; then each subfolder is emptied by a recursive call
	 * and removed. Children are collected before any delete, so the map is not changed while it is
	 * being iterated.
	 */
	private synchronized ResultCode deleteFolderItems(int locId) {
		ResultCode r = ResultCode.SUCCESS;
		List deleted = new ArrayList<>();
		List messages = new ArrayList<>();
		Iterator iter = syncMap.getItemIterator();
		ResultCode total = ResultCode.SUCCESS;
		int count = 0;
		
		while(iter.hasNext()) {
			SyncMapItem item = (SyncMapItem)iter.next();
			
			if (item.isLocallyChanged() || item.getLocalId() != locId)
				continue;
			
			if (item.getDataType() == 1) {
				deleted.add(new Integer(item.getItemId()));
			} else {
				messages.add(new Integer(item.getItemId()));
			}
		}

		if (!messages.isEmpty()) {
			for (Iterator it = messages.iterator(); it.hasNext();) {
				r = syncMap.deleteItem(((Integer)it.next()).intValue());
				
				if (ResultCode.isError(r)) {
					++count;
				} else {
					// After a success, r is set back to the running total, so total keeps the
					// latest error. For example, error A followed by a success still returns A.
					r = total;
				}
				
				total = r;
			}
		}
		
		if (!deleted.isEmpty()) {
			for (Iterator it = deleted.iterator(); it.hasNext();) {
				Integer val = (Integer)it.next();
				// A subfolder's own entry is deleted only when its contents were deleted without
				// error.
				r = deleteFolderItems(val.intValue());
				
				if (!ResultCode.isError(r))
					r = syncMap.deleteItem(val.intValue());
				
				if (ResultCode.isError(r)) {
					++count;
				} else {
					r = total;
				}
				
				total = r;
			}
		}
		
		// count is the number of failed deletes, logged together with the latest failure.
		if (ResultCode.isError(total))
			if (log.isInfoEnabled()) {
				log.info("Folder [id=" + locId + "] delete operation failed with " + count + " failures; latest failure is: " + total);
			}
		
		return total;
	}
	
	private synchronized ResultCode pruneFolderItems(int locId) {
		Iterator iter = syncMap.getItemIterator();
		ResultCode total = ResultCode.SUCCESS;
		int count = 0;
		
		while(iter.hasNext()) {
			SyncMapItem item = (SyncMapItem)iter.next();
			// Flags only direct non-folder children, with no recursion. The total keeps the latest
			// error, as in deleteFolderItems.
			ResultCode r = total;
			
			if (!item.isLocallyChanged() && item.getLocalId() == locId && item.getDataType() != 1) { 
				r = syncMap.deleteItemFlagged(item.getItemId(), true);
				
				if (ResultCode.isError(r)) {
					++count;
				} else {
					r = total;
				}
			}
			
			total = r;
		}
		
		if (ResultCode.isError(total))
			if (log.isInfoEnabled()) {
				log.info("Folder [id=" + locId + "] prune operation failed with " + count + " failures; latest failure is: " + total);
			}
		
		return total;
	}

	@Override
	public synchronized void reset() {
		journal.clearLogs();
	}

	// Handle a purge request by forwarding it to the data store and sending back a result per folder
	@Override
	public synchronized ResultCode removeListener(Object transReqId, SyncPackage batch) {
		// Handles a purge request. Each folder is purged in the store; on success its non-folder
		// child entries are removed from the map. One result per folder, with update flags 1, is
		// collected into a type-11, mode-3 package, which is sent with the request's context.
		int itemCount = 0;

		if (batch.getItems() != null)
			itemCount = batch.getItems().size();
		
		log.info("Received purge request containing " + itemCount + " items");				
				
		SyncPackage resultPack = new SyncPackage(this, (short) 11, 3, syncMap.getItemCount());
		resultPack.setContext(transReqId);
			
		for (int i = 0; i < itemCount; ++i) {	
			SyncItem item = new SyncItem((IntArrayMap)batch.getItems().get(i));
			ResultCode r = ResultCode.SUCCESS;
			int syncFolderId = item.getId();
			
			log.info("Processing purge request for folder " + syncFolderId);
			
			SyncRequest[] folderKey = new SyncRequest[1];
			// A folder that does not resolve gets an error result, and the other folders are still
			// processed.
			r = syncMap.lookupDetailedKey(syncFolderId , folderKey);

			if (ResultCode.isError(r)) {
				log.error("Failed to purge folder " + syncFolderId + ", retrieving native id failed: " + r);

				SyncItemResult resultItem = new SyncItemResult(r);
				resultItem.setId(syncFolderId);
				resultItem.setUpdateFlags(1);
				
				resultPack.getResultList().add(resultItem);				
			} else {
				r = dataStore.cancelRequest(folderKey[0]);
				
				if (ResultCode.isError(r)) {
					log.error("Failed to purge folder " + syncFolderId + ", data store returned an error: " + r);

					SyncItemResult resultItem = new SyncItemResult(r);
					resultItem.setId(syncFolderId);
					resultItem.setUpdateFlags(1);
					
					resultPack.getResultList().add(resultItem);
				} else {
					log.info("Folder " + syncFolderId + " was successfully purged, removing items from sync map");

					// Locally changed entries and subfolders stay in the map.
					Iterator iter = syncMap.getItemIterator();
					
					while(iter.hasNext()) {
						SyncMapItem mapItem = (SyncMapItem)iter.next();
						
						if (mapItem.isLocallyChanged() || mapItem.getLocalId() != syncFolderId)
							continue;
						
						if (mapItem.getDataType() != 1) {
							syncMap.deleteItem(mapItem.getItemId());
						}
					}

					SyncItemResult resultItem = new SyncItemResult(r);
					resultItem.setId(syncFolderId);
					resultItem.setUpdateFlags(1);
					
					resultPack.getResultList().add(resultItem);
				}
			}
		}
		
		// The result package is passed directly to sendMessageEx, without serializing it or
		// tracking it in batchesById.
		return session.getDataStore().sendMessageEx(session.getFlags(), session.getListener(), 
				session.getKeyResolver().getKeyType(), resultPack.getPackageType(), resultPack,
				resultPack.getContext(), false, (byte) 1, false);
		
	}
	
	// Handle a purge response by forwarding it to the data store
	@Override
	public synchronized void notifyListener(Object transReqId, SyncPackage batch) {
		// Handles a purge response: the matching tracked package is removed, and for each folder
		// result the child entries are removed from the map. The map is cleaned whatever the
		// reported result, then the result is passed to the store.
		SyncPackage sentBatch = (SyncPackage)batchesById.remove(transReqId);

		int itemCount = 0;
		
		if (batch.getItems() != null)
			itemCount = batch.getItems().size();
		
		log.info("Received purge response containing " + itemCount + " items");
		
		for (int i = 0; i < itemCount; ++i) {
			SyncItemResult item = new SyncItemResult((IntArrayMap)batch.getItems().get(i));
			int syncFolderId = item.getId();
			ResultCode srcResult = item.getResult();
			
			log.info("Received response to purge request for folder " + syncFolderId + ", result: " + srcResult);
				
			SyncRequest[] folderKey = new SyncRequest[1];
			// A folder that does not resolve is only logged; its map entries are left as they are.
			ResultCode r = syncMap.lookupDetailedKey(syncFolderId, folderKey);
			
			if (ResultCode.isError(r)) {
				log.error("Failed to process response for purge folder request for folder " + syncFolderId + ", retrieving native id failed: " + r);
			} else {
				Iterator iter = syncMap.getItemIterator();
				
				while(iter.hasNext()) {
					SyncMapItem mapItem = (SyncMapItem)iter.next();
					
					if (mapItem.isLocallyChanged() || mapItem.getLocalId() != syncFolderId)
						continue;
					
					if (mapItem.getDataType() != 1) {
						syncMap.deleteItem(mapItem.getItemId());
					} 
				}
				
				// The store receives the remote result code for the folder, not the result of the
				// map cleanup.
				dataStore.onRequestStatus(folderKey[0], srcResult);
			}
		}		
	}
}

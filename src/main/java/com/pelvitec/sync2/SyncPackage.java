/*
 * Builds, sends and receives one sync package. A package is a map of header values plus an
 * optional item list, written and read through MatrixReader. On the outgoing side, send stamps the
 * version, and for update packages addPendingChanges fills the item list from the transaction log
 * until a size or count threshold is reached. On the incoming side, deserialize stores the
 * received map. processReceivedData then calls bindHandler, which binds the callback and validates
 * and reads the header once, and dispatches on the package type. Item lists are handed to the
 * callback one item per call, so callers repeat while true is returned. The SyncCallback supplies
 * the sync map, the transaction log, the session and listener registration.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.ByteCountStream;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.TransportAddress;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SyncPackage {

    /* MODULE static data */

    private static final AppLogger LOG = AppLogger
            .getLogger("com.pelvitec.sync.Z7SyncPackage");
    /* MODULE dynamic data */

    private short syncVersion;
    /**
     * Package type code chosen in the constructor, or replaced by the received header value. Every
     * switch in this class dispatches on it.
     */
    private short packageType;
    /**
     * Bit set: 1 is tested by isFlagOneSet and 2 marks end of data (see markEndOfData).
     */
    private short flags;
    private short sessionId;
    private int transactionId;
    /**
     * Starts as the constructor's version argument. On receive it is the server's value, which
     * bindHandler compares against the local item count.
     */
    private int dataStoreChangeCount;
    /**
     * Outgoing items collected by addItem and addPendingChanges, or the received item list once
     * processItems, processItemsSimple or purge handling reloads it from syncData.
     */
    private List items;
    /**
     * Results built while processing received items, handed to the caller's resultList[0] when the
     * last item is done, then cleared. For type 5 packages it holds the received result entries
     * instead.
     */
    private List resultList;

    /**
     * Sync mode passed to the constructor, rewritten by the session's resolveSyncMode whenever a
     * callback is bound.
     */
    private int syncMode;
    /**
     * Opaque value passed back to the callback on openSession, hasListener, removeListener and
     * notifyListener. It is never read here.
     */
    private Object context;
    /**
     * Received package map. It starts empty and is replaced by deserialize, or set to null by
     * bindHandler when validation fails.
     */
    protected IntArrayMap syncData;
    /**
     * Written into the header. addPendingChanges sets it to the outstanding change count, or to 0
     * through markEndOfData.
     */
    private int remainingItemCount;
    /**
     * Set by bindHandler when the server's change count is lower than the local one. While set,
     * received items are not passed to the callback and no listener is registered.
     */
    private boolean outdated;

    /* OBJECT dynamic data */

    // data helpers
    private SyncCallback contentHandler;

    // operation management
    private int serializedSize;
    /**
     * Set when addPendingChanges stops because of the byte or item count threshold. It only feeds
     * the end-of-data decision and logging.
     */
    private boolean reachedThreshold;

    // process items helpers
    private int currentItemIndex;

    // initialization and state tracking
    private boolean initialized;
    /**
     * Blocks markEndOfData in addPendingChanges while true.
     */
    private boolean sendPending;


    /* OBJECT constructors */

    public SyncPackage(SyncCallback callback, short type, int mode,
            int version) {

        // init to defaults
        contentHandler = null;
        // Fields are first cleared to defaults, then the constructor arguments are applied.
        syncData = new IntArrayMap();
        resultList = null;
        context = null;
        initialized = false;
        outdated = false;
        syncVersion = 0;
        flags = 0;
        sessionId = 0;
        transactionId = 0;
        items = new ArrayList();
        remainingItemCount = 0;
        sendPending = false;

        this.packageType = type;
        this.flags = 0;
        this.sessionId = 0;
        this.transactionId = 0;
        // The version argument is used as the data store change count written into the header.
        this.dataStoreChangeCount = version;
        this.contentHandler = callback;

        this.serializedSize = 0;
        this.reachedThreshold = false;
        this.syncMode = mode;
        this.context = null;
        this.currentItemIndex = 0;
        // Must run after contentHandler is assigned, because with a null callback the mode is left
        // as passed in.
        this.resolveMode();
    }

    /**
     * Lets the session map the requested mode to the one actually used. With no callback bound it
     * does nothing; bindHandler calls it again when a callback is bound later.
     */
    protected void resolveMode() {
        if (null != contentHandler) {
            syncMode = contentHandler.getSession()
                    .resolveSyncMode(syncMode);
        }
    }

    /* OBJECT packaging helper methods */

    /**
     * @param isLastItem
     *            a boolean array that contains just one value that indicates if
     *            there are more items to send and also if we're going to exceed
     *            the sending thresholds before we finished. We use a boolean
     *            array so the caller can get a reference to the value
     * @return ResultCode
     */
    public ResultCode addPendingChanges(boolean[] isLastItem) {

        // Requires a bound callback: the sync map and the transaction log are both taken from it,
        // and a null callback fails here.
        SyncMapProcessor sftMap = contentHandler.getConfig();
        TxLogManager local = contentHandler.getCredentials();

        ResultCode rc = ResultCode.OK;

        boolean bCanSendAll = true;
        // Position of the current change inside the transaction log, filled by findChange and
        // passed back on every removeChange and updateChangeState for that change.
        int[] outIndex = new int[] { 0 };

        // Runs until the log has no pending change, until a threshold or the item limit breaks
        // out, or until an oversized item clears bCanSendAll. Skipped items use continue and loop
        // again.
        while (bCanSendAll) {
            try {
                rc = ResultCode.OK;

                // We retrieve the first change that is pending (state 1)
                // and add it to the sync package.
                SyncItem changeItem = local.findChange((short) 0, 1,
                        outIndex);

                // No pending change is left. If the state check still finds one, the lookup and
                // the state query disagree; this is logged and the loop still ends.
                if (changeItem == null) {
                    if (local.hasChangeWithState((short) 0, 1)) {
                        AppLogger
                        .error("ERROR: getFirstChange returned null for"
                                + " the first item in a SYNC_STATE_PENDING yet we"
                                + " had items in a pending state.  This is a"
                                + " critical issue and needs immediate attention");
                    }
                    break;
                }

                int changeType = changeItem.getUpdateType();

                // now, if it's an add or update we should verify that the item
                // wasn't deleted before we got a chance to send it to the server.
                if ((changeType == 1) || (changeType == 2)) {
                    // check the sync map to make sure that it's not been
                    // deleted...
                    SyncMapItem itemMap = sftMap.getSyncMapItem(changeItem
                            .getId());
                    // An add or update whose map entry is gone or flagged for deletion is dropped
                    // from the log. completeRemotePending receives its local and remote change
                    // counts so the map's pending counters stay balanced.
                    if ((itemMap == null) || itemMap.isDeleteFlagged()) {
                        // nothing to report further
                        AppLogger
                        .info("Item that was reported as changed / new"
                                + " has already been deleted. Ignoring.");

                        // clean up and go to the next item...
                        local.removeChange((short) 0, changeItem, outIndex[0]);
                        // counter out the remote changes count on the local map
                        // item
                        sftMap.completeRemotePending(changeItem.getId(),
                                changeItem.getLocalChangeCount(), changeItem
                                .getRemoteChangeCount());

                        continue;
                    }
                }

                SyncItemData itemData = changeItem.getItemData();

                // Item data must be loaded when an add has no data or its data lacks the flag bit,
                // or when an update has no data at all. Deletes and items that already have usable
                // data skip this block.
                if (((changeType == 1)
                        && ((itemData == null) || !itemData.isFlagBitSet()))
                        || ((changeType == 2) && (itemData == null))) {

                    SyncMessage[] outKey = new SyncMessage[1];
                    // Without a native key the data cannot be loaded, so the change is removed
                    // from the log and the loop moves on with OK.
                    if (ResultCode.isError(sftMap.lookupNativeKey(
                            changeItem.getId(), outKey))) {
                        AppLogger
                        .error("Missing local id map for item add,"
                                + " removing from change log");
                        local.removeChange((short) 0, changeItem, outIndex[0]);
                        rc = ResultCode.OK;
                        continue;
                    }

                    SyncMessage msgKey = outKey[0];

                    // Message type 1 keys are fetched directly. Any other type needs the parent
                    // folder's detailed key first, and if that lookup fails rc keeps the error and
                    // itemData stays null.
                    if (msgKey.getMessageType() == 1) {
                        ValueItem[] outItemData = new ValueItem[1];
                        rc = contentHandler.getMetadata()
                                .sendRequestWithTypes((SyncRequest) msgKey,
                                        outItemData);
                        itemData = outItemData[0];
                    } else {
                        // otherwise load the item data through its parent
                        // folder key...
                        SyncRequest[] parentKey = new SyncRequest[1];
                        SyncItemData[] outItemData = new SyncItemData[1];

                        rc = sftMap.lookupDetailedKey(
                                changeItem.getParentFolderId(), parentKey);

                        if (!ResultCode.isError(rc)) {
                            rc = contentHandler.getMetadata()
                                    .sendMessageBatch(parentKey[0],
                                            msgKey, outItemData);
                            itemData = outItemData[0];
                        }
                    }

                    if (ResultCode.isError(rc)
                            || (itemData == null)) {
                        // ITEM_NOT_FOUND, or OK with no data returned, is treated as a vanished
                        // item: it is removed from the log and its map counters are completed, as
                        // with deleted items. Any other error returns at once and leaves the
                        // change pending in the log.
                        if (rc
                                .equals(ResultCode.ITEM_NOT_FOUND)
                                || rc.equals(ResultCode.OK)) {
                            // not critical - the item was just not found or
                            // its data is missing...
                            if (!rc.equals(ResultCode.OK)) {
                                if (LOG.isDebugEnabled()) {
                                    LOG
                                    .debug("Item that was reported as changed / new"
                                            + " was no longer present. Ignoring.");
                                }
                            } else {
                                AppLogger
                                .error("Missing data for item add,"
                                        + " removing from change log");
                            }

                            // clean up and go to the next item...
                            local
                            .removeChange((short) 0, changeItem,
                                    outIndex[0]);

                            // counter out the remote changes count on the local
                            // map item
                            sftMap.completeRemotePending(changeItem
                                    .getId(), changeItem.getLocalChangeCount(),
                                    changeItem.getRemoteChangeCount());

                            rc = ResultCode.OK;
                            continue;
                        } else {
                            AppLogger
                            .warn("Failed to retrieve item data: "
                                    + rc);
                            return rc;
                        }
                    }
                    // we got the item data, add it to the current change item
                    // setting it to be the actual value of our changeItem.
                    // we clone our current changeItem
                    changeItem = new SyncItem((IntArrayMap) changeItem
                            .clone());
                    changeItem.setItemData(itemData);
                }

                // The package's own serialized size is measured once, on the first item to reach
                // this point, and items are then added on top. This measurement includes any items
                // already in the list, since type 2 packages serialize their items.
                if (serializedSize == 0) {
                    // start from the serialized size of the package itself
                    ByteCountStream lcm = new ByteCountStream();
                    serialize(lcm);
                    serializedSize = lcm.getByteCount();
                }

                // compute the serialized size to add the actual item then check
                // if we hit the threshold.
                ByteCountStream size2 = new ByteCountStream();

                try {
                    // Serializing into a ByteCountStream only counts bytes, so the item's size is
                    // known before it is added.
                    MatrixReader.serialize(changeItem, size2);
                } catch (IOException ioe) {
                    return ResultCode.GENERAL_ERROR;
                }

                // A single item over 131072 bytes can never fit, so it is removed from the log
                // rather than retried. The loop ends and rc stays ITEM_TOO_LARGE; clearing
                // bCanSendAll also forces isLastItem[0] to true below.
                if (size2.getByteCount() > 131072) {
                    // we can't continue with this item since it by itself will
                    // be too big to be sent even though we're in a new package.
                    rc = ResultCode.ITEM_TOO_LARGE;
                    AppLogger
                    .error("Error: Single serialized sync item in package"
                            + " would be "
                            + size2.getByteCount()
                            + " bytes which is"
                            + " larger than destination limit of: 131072"
                            + " bytes");

                    // The oversized change is removed without completeRemotePending, unlike the
                    // skipped deleted or missing items.
                    local.removeChange((short) 0, changeItem, outIndex[0]);

                    // if we can't send this package, why keep processing
                    // others...
                    bCanSendAll = false;
                } else {
                    // now, add the item to the package and carry on with the
                    // next...
                    items.add(changeItem);

                    // we mark the item as sent (state 2) in the txlog.
                    local.updateChangeState((short) 0, changeItem,
                            2, outIndex[0]);

                    // in any case, we must change our counters
                    serializedSize += size2.getByteCount();

                    // any sent item gets its timer ticking
                    contentHandler.setTimeout(1);

                    // The 65536-byte threshold is checked after the item is added, so the item
                    // that crosses it still goes out. Example: 50 header bytes plus 65000 bytes of
                    // items is 65050; adding a 600-byte item gives 65650, which is at least 65536,
                    // so the loop stops with that item included.
                    if ((serializedSize >= 65536)) {
                        reachedThreshold = true;
                        break;
                    }
                }

                // Stops at 40 items whatever their size. This check is also reached after an
                // oversized item, but that case ends the loop anyway.
                if (items.size() >= 40) {
                    reachedThreshold = true;
                    break;
                }
            } finally {
                // Runs on every exit from an iteration, including continue, break and the early
                // returns.
                Thread.yield();
            }
        }

        // calculate the number of remaining items...
        boolean hasMoreChanges = local
                .hasChangeWithState((short) 0, 1);

        // True means more remains to send: either an item was too large, or the log still holds
        // state-1 changes, for instance after a threshold break.
        isLastItem[0] = !bCanSendAll || hasMoreChanges;

        if (LOG.isDebugEnabled()) {
            LOG
            .debug("addPendingChanges, bOutMoreToSend[0]="
                    + isLastItem[0] + " canSendAll=" + bCanSendAll
                    + " txLog.hasChanges=" + hasMoreChanges);
        }

        // End of data is marked only when nothing remains, the callback is open, no threshold
        // stopped the loop and sendPending is false. Otherwise a remaining count goes into the
        // header.
        if (!isLastItem[0] && !contentHandler.isClosed()
                && !reachedThreshold && !sendPending) {
            markEndOfData();
        } else {
            // we take the total count of changes minus what we've already sent.
            int totalChangeCount = local
                    .countChanges((short) 0, 1);

            // The larger of the log's pending count and the callback's pending count is used, and
            // 0 becomes 1 so the header never signals nothing left. Example: 3 in the log and 5
            // from the callback gives 5; 0 and 0 gives 1.
            if (totalChangeCount < contentHandler
                    .getPendingCount()) {
                totalChangeCount = contentHandler
                .getPendingCount();
            }

            setRemainingItemCount(totalChangeCount == 0 ? 1
                    : totalChangeCount);
        }

        return rc;
    }

    /**
     * Appends without size or count checks; only a null item is rejected.
     */
    public ResultCode addItem(SyncItem item) {
        ResultCode rc;
        if (item == null) {
            rc = ResultCode.INVALID_PARAMETER;
        } else {
            items.add(item);
            rc = ResultCode.OK;
        }
        return rc;
    }

    /**
     * Version 1 is stamped on every outgoing package, and isLastItem[0] is cleared first. Only
     * type 2 gathers content here; other known types return OK and unknown types return
     * GENERAL_ERROR.
     */
    public ResultCode send(boolean[] isLastItem) {

        ResultCode rc;
        syncVersion = 1;
        isLastItem[0] = false;
        switch (packageType) {
        case 1: // get updates
        case 3: // start full item refresh
        case 8: // check for updates
        case 9: // get inconsistent items
            rc = ResultCode.OK;
            break;
        case 2: { // updates
            rc = addPendingChanges(isLastItem);
            break;
        }
        case 4: // full item refresh
        case 5: // results
        case 10: // inconsistent items
            rc = ResultCode.OK;
            break;
        case 6: // get item data
        case 7: // item data
            rc = ResultCode.OK;
            break;
        case 11: // purge folder
            rc = ResultCode.OK;
            break;
        default:
            LOG.error("Package type " + packageType
                    + " unknown.");
            rc = ResultCode.GENERAL_ERROR;
        }

        return rc;
    }

    /** Serializes the package into the given output stream.
     *
     * @param out
     *            the stream to write the package to
     * @return ResultCode indicating serialization success/failure
     */

    public ResultCode serialize(OutputStream out) {
        // The seven header values always go into the map, boxed as Short or Integer.
        // isValidPackage expects exactly these boxed types on receive.
        IntArrayMap pkg = new IntArrayMap();

        pkg.put(ResultCodes.Z7_KEY_SYNC_VERSION, new Short(syncVersion));
        pkg.put(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE, new Short(packageType));
        pkg.put(ResultCodes.Z7_KEY_SYNC_PACKAGE_FLAGS, new Short(flags));
        pkg.put(ResultCodes.Z7_KEY_SYNC_SESSION_ID, new Short(sessionId));
        pkg.put(ResultCodes.Z7_KEY_SYNC_TRANSACTION_ID, new Integer(transactionId));
        pkg.put(ResultCodes.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, new Integer(
                dataStoreChangeCount));
        pkg.put(ResultCodes.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, new Integer(
                remainingItemCount));

        if (LOG.isTraceEnabled()) {
            LOG.trace("Z7SyncPackage::serialize type="
                    + packageType);
        }

        // create the serialization input parameters based on the available
        // data...

        switch (packageType) {
        // Request types 1, 3 and 8 carry only the header. Types 2 and 4 to 11, apart from 8, also
        // carry the item list; an unknown type is logged and still written without items.
        case 3: // start full item refresh
        case 1: // get updates
        case 8: { // check for updates
            // low level package has no use for items and result list
            break;
        }
        case 2:
        case 4:
        case 10:
        case 5:
        case 6:
        case 9:
        case 11:
        case 7: {
            // add the item list
            pkg.put(ResultCodes.Z7_KEY_SYNC_ITEM_LIST, items);

            break;
        }
        default:
            LOG.error("Package type "
                    + packageType + " unknown.");
        }

        try {
            // Returns GENERAL_ERROR if the stream write fails. addPendingChanges also calls this
            // with a ByteCountStream just to measure the header.
            MatrixReader.serialize(pkg, out);
        }
        catch (IOException ioe) {
            return ResultCode.GENERAL_ERROR;
        }

        return ResultCode.OK;
    }

    /**
     * On failure the assignment never happens, so syncData keeps its previous map and
     * DESERIALIZATION_FAILED is returned.
     */
    public ResultCode deserialize(byte buffer[]) {
        ResultCode result = ResultCode.OK;

        try {
            syncData = (IntArrayMap) MatrixReader.deserialize(buffer);
        }
        catch (IOException ioe) {
            result = ResultCode.DESERIALIZATION_FAILED;
        }

        return result;
    }

    /**
     * Same as the five-argument form with temporary-error aborting turned off.
     */
    public boolean processReceivedData(SyncCallback listener,
            ResultCode[] result, List[] resultList,
            SyncItemResult[] lastResult) {
        return processReceivedData(listener, result, resultList, false,
                lastResult);
    }

    /**
     * Returns true when the caller must call again to process the next item. Every non-item type
     * returns false after one call, and outcomes go out through result[0] and resultList[0].
     */
    public boolean processReceivedData(SyncCallback listener,
            ResultCode[] result, List[] resultList,
            boolean bAbortOnTempError, SyncItemResult[] lastResult) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Z7SyncPackage::processReceivedData");
        }

        boolean rc = true;
        // Binds the callback, then validates and reads the received header on the first call only.
        // A false return means no usable data.
        boolean bNeedsDeserialize = bindHandler(listener);

        // The caller gets a single INVALID_DATA result in resultList[0]; result[0] is left
        // unchanged.
        if (!bNeedsDeserialize) {
            ArrayList al = new ArrayList();
            al.add(new SyncItemResult(ResultCode.INVALID_DATA));
            resultList[0] = al;
            rc = false;
        } else {
            // packageType now holds the value read from the received header, not the one given to
            // the constructor.
            switch (packageType) {
            case 1: // get updates
            case 3: { // start full item refresh
                rc = false;
                // Request packages for updates or a full refresh are answered by suspending
                // through the callback, and result[0] takes its code.
                result[0] = contentHandler.suspend();
                break;
            }
            case 2: // updates
            case 4: // full item refresh
            case 6: // get item data
            case 7: { // item data
                // these we process using the processItems interface...
                rc = processItems(result, resultList, bAbortOnTempError,
                        lastResult);
                break;
            }
            case 5: { // results
                // The received result entries are loaded only once; later calls keep the list
                // already held.
                if (this.resultList == null) {
                    this.resultList = syncData
                            .getList(ResultCodes.Z7_KEY_SYNC_ITEM_LIST);
                    if (this.resultList != null) {
                        currentItemIndex = 0;
                    }
                }
                contentHandler.hasListener(context, this);
                rc = false;

                break;
            }
            case 8: { // check for updates
                result[0] = contentHandler.resume();
                rc = false;
                break;
            }
            case 9: // get inconsistent items
            case 10: { // inconsistent items
                rc = false;
                break;
            }
            case 11: { // purge folder
                // The received item list replaces items. Mode 2 removes this package's listener
                // and returns its code; any other mode notifies the listener and reports OK.
                items = syncData
                        .getList(ResultCodes.Z7_KEY_SYNC_ITEM_LIST);

                if (syncMode == 2) {
                    result[0] = contentHandler
                    .removeListener(context, this);
                    rc = false;
                } else {
                    contentHandler
                    .notifyListener(context, this);

                    result[0] = ResultCode.OK;
                    rc = false;
                }
                break;
            }
            // Type 12 is processed item by item from the purge list rather than the item list.
            case 12: {
                rc = processItemsSimple(result, resultList,
                        bAbortOnTempError);
                break;
            }
            default:
                result[0] = ResultCode.UNSUPPORTED_TYPE;
                LOG.error("Package type "
                        + packageType
                        + " unknown.");
                rc = false;
            }
        }

        return rc;
    }

    /**
     * Returns true when received data is present and usable. A null syncData returns false without
     * an error; a package that fails validation is logged and syncData is set to null, so later
     * calls also return false.
     */
    public boolean bindHandler(SyncCallback listener) {
        boolean bNeedsDeserialize = true;

        // The first non-null callback is kept. A different callback later only logs a warning and
        // is ignored.
        if (contentHandler == null) {
            if (listener == null) {
                LOG
                .error("Error, trying to process received sync data"
                        + " with a null content handler");
                // abort, illegal op
                return false;
            } else {
                contentHandler = listener;
                resolveMode();
            }
        } else if (contentHandler != listener) {
            LOG.warn("Warning, trying to change sync"
                    + " content handler during the processing"
                    + " of a single sync package");
        }

        if (syncData == null) {
            // nothing to process
            bNeedsDeserialize = false;
        } else if (!initialized) {
            // check for validity
            if (!isValidPackage(syncData)) {
                // we discard anything that seems to be non-compliant from the
                // sync server.
                LOG.error("The received sync package"
                        + " contains invalid entries.");
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Sync package data: "
                            + syncData);
                }

                // Invalid data is dropped, and initialized stays false.
                bNeedsDeserialize = false;
                syncData = null;
                return false;
            }

            // read the package header values.
            syncVersion = syncData
                    .getShort(
                            ResultCodes.Z7_KEY_SYNC_VERSION,
                            (short) 0);
            packageType = syncData
                    .getShort(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE,
                            (short) 0);
            flags = syncData
                    .getShort(ResultCodes.Z7_KEY_SYNC_PACKAGE_FLAGS,
                            (short) 0);
            sessionId = syncData
                    .getShort(ResultCodes.Z7_KEY_SYNC_SESSION_ID, (short) 0);
            transactionId = syncData
                    .getInt(ResultCodes.Z7_KEY_SYNC_TRANSACTION_ID, 0);

            dataStoreChangeCount = syncData
                    .getInt(
                            ResultCodes.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, 0);
            remainingItemCount = syncData
                    .getInt(
                            ResultCodes.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, 0);

            // Clears any outgoing items and results so processing reloads them from the received
            // map.
            items = null;
            resultList = null;

            // Logs the incoming package using the header just read.
            logPackage(contentHandler.getSession(), false, contentHandler
                    .getSession().getListener(), false, false);

            int itemCount = contentHandler.getConfig()
                    .getItemCount();
            // In normal mode a change count that differs from the local item count is resolved
            // here. Example: local 5 and received 7, or received 0, saves the new count and
            // refreshes the local stores; local 5 and received 3 marks the package outdated
            // instead.
            if (contentHandler.getVersion() == SyncFlags.MODE_NORMAL
                    && (itemCount != dataStoreChangeCount)) {
                if ((itemCount < dataStoreChangeCount) || dataStoreChangeCount == 0) {
                    LOG.info("Server data store version changed from: "
                            + itemCount + " to "
                            + dataStoreChangeCount
                            + "  need to reset client data stores"
                            + " and maps in preparation for new server data");
                    contentHandler.getConfig()
                    .saveDataStoreCount(dataStoreChangeCount);
                    contentHandler.getConfig()
                    .refresh();
                    contentHandler.getMetadata().getSyncState();
                } else {
                    outdated = true;
                }
            }

            // Outdated packages are processed without registering this package as a listener.
            if (!outdated) {
                contentHandler.registerListener(this);
            }
            // Later calls skip validation and header reading for this package.
            initialized = true;
        }

        return bNeedsDeserialize;
    }

    public short getSyncVersion() {
        return syncVersion;
    }

    public short getPackageType() {
        return packageType;
    }

    public short getFlags() {
        return flags;
    }

    public void addFlags(short newFlags) {
        // ORs the bits in; flags are never cleared here. Example: flags 2 plus 1 gives 3.
        flags |= newFlags;
    }

    public boolean isFlagOneSet() {
        // Tests bit value 1; flags 3 or 1 gives true, flags 2 gives false.
        return ((flags & 1) != 0x0);
    }

    public short getSessionId() {
        return sessionId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getDataStoreChangeCount() {
        return dataStoreChangeCount;
    }

    public List getItems() {
        return items;
    }

    public List getResultList() {
        return resultList;
    }

    public boolean isThresholdReached() {
        return reachedThreshold;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public Object getContext() {
        return context;
    }

    public void setRemainingItemCount(int count) {
        this.remainingItemCount = count;
    }

    public int getRemainingItemCount() {
        return remainingItemCount;
    }

    /**
     * Sets bit 2 and zeroes the remaining count, so the header signals that nothing more follows.
     */
    public void markEndOfData() {
        addFlags((short) 2);
        setRemainingItemCount(0);
    }

    public boolean isEndOfData() {
        return ((flags & 2) != 0);
    }

    int getCurrentItemIndex() {
        return currentItemIndex;
    }

    /**
     * Logs the package header and every item at info level, in the sending or receiving form
     * chosen by isOut. The session's key resolver names each item's data.
     */
    public void logPackage(SyncSession session, boolean isOut,
            TransportAddress addr, boolean isImpliedAck,
            boolean isForcedSend) {
        if (LOG.isInfoEnabled()) {
            List local = items;
            // An empty or missing outgoing list falls back to the received item list, so logging
            // works on both sides.
            if ((local == null) || (local.size() == 0)) {
                Object tmp = syncData.get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST);
                if (tmp instanceof List) {
                    local = (List) tmp;
                }
            }

            String type;
            switch (getPackageType()) {
            case 1:
                type = "get updates";
                break;
            case 2:
                type = "updates";
                break;
            case 3:
                type = "start full item refresh";
                break;
            case 4:
                type = "full item refresh";
                break;
            case 5:
                type = "results";
                break;
            case 6:
                type = "get item data";
                break;
            case 7:
                type = "item data";
                break;
            case 8:
                type = "check for updates";
                break;
            case 9:
                type = "get inconsistent items";
                break;
            case 10:
                type = "inconsistent items";
                break;
            case 11:
                type = "purge folder";
                break;
            default:
                type = "unknown ("
                    + getPackageType() + ")";
            }

            String flags;
            String msg;

            if (isOut) {
                // This local String hides the field, so the end-of-data bit is read through
                // this.flags.
                flags = ((this.flags & 2) != 0) ? ", end of data" : "";

                if (isForcedSend) {
                    // A forced send is reported as forced whether or not the threshold was
                    // reached; otherwise the threshold decides between the two non-forced
                    // messages.
                    msg = isThresholdReached() ? "forced send (threshold also reached)" : "forced send";
                } else {
                    msg = (!isForcedSend && isThresholdReached()) ? "reached threshold" : "non-forced send";
                }

                LOG.info("===> Sending sync package '"
                        + type
                        + "'"
                        + ((serializedSize > 0) ? " ("
                                + serializedSize + " bytes)"
                                : "") + ", content id "
                                + String.valueOf(session.getKeyResolver()
                                        .getKeyType()) + " to "
                                        + addr.toString() + ", version "
                                        + getSyncVersion() + ", session id "
                                        + getSessionId() + ", transaction id "
                                        + getTransactionId()
                                        + ", data store change count "
                                        + getDataStoreChangeCount() + ", "
                                        + ((local == null) ? 0 : local.size())
                                        + " items in package" + flags
                                        + ", send reason: " + msg);
            } else {
                flags = ((this.flags & 2) != 0)
                ? ", end of data"
                : "";

                LOG.info("<=== Received sync package '"
                        + type
                        + "', content id "
                        + String.valueOf(session.getKeyResolver()
                                .getKeyType()) + " from "
                                + addr.toString() + ", version "
                                + getSyncVersion() + ", session id "
                                + getSessionId() + ", transaction id "
                                + getTransactionId()
                                + ", data store change count "
                                + getDataStoreChangeCount() + ", "
                                + ((local == null) ? 0 : local.size())
                                + " items in package" + flags);
            }

            int len = (local != null) ? local.size() : 0;

            for (int i = 0; i < len; i++) {
                // Each entry is read as an IntArrayMap and wrapped in a SyncItem for logging.
                IntArrayMap map = (IntArrayMap) local.get(i);
                SyncItem item = new SyncItem(map);

                switch (item.getUpdateType()) {
                case 1:
                    type = "add";
                    break;
                case 2:
                    type = "update";
                    break;
                case 3:
                    type = "delete";
                    break;
                case 4:
                    type = "item request";
                    break;
                case 5:
                    type = "item response";
                    break;
                case 6:
                    type = "prune";
                    break;
                case 7:
                    type = "status";
                    break;
                case 8:
                    type = "result";
                    break;

                default:
                    type = "unknown ("
                        + item.getUpdateType() + ")";
                }

                SyncItemData data = item.getItemData();

                String sdata = ((data == null) ? "<null>"
                        : session.getKeyResolver()
                        .getKeyName(data, item.getDataType()));

                String dataType;
                switch (item.getDataType()) {
                case 1:
                    dataType = "Folder";
                    break;
                case 101:
                    dataType = "PIM Item";
                    break;

                default:
                    dataType = "unknown ("
                        + item.getDataType() + ")";
                }

                String meta;
                // Outgoing items show their own local and remote counts. Incoming items also show
                // the local sync map's counts when a map entry exists, with labels swapped because
                // the item's counts are the sender's.
                if (isOut) {
                    meta = "lc=" + item.getLocalChangeCount() + ", rc="
                    + item.getRemoteChangeCount();
                } else {
                    SyncMapItem smi = contentHandler
                    .getConfig().getSyncMapItem(item.getId());
                    if (null == smi) {
                        meta = "rc=" + item.getLocalChangeCount() + ", rlc="
                        + item.getRemoteChangeCount();
                    } else {
                        meta = "rc=" + item.getLocalChangeCount() + ", lrc="
                        + smi.getRemoteChangeCount() + ", rlc="
                        + item.getRemoteChangeCount() + ", lc="
                        + smi.getLocalChangeCount();
                    }
                }

                // Result items (update type 8) are logged with their result code instead of data
                // and folder details.
                if (item.getUpdateType() == 8) {
                    SyncItemResult r = new SyncItemResult(item);
                    LOG
                    .info("    item id "
                            + item.getId() + ", type "
                            + type + ", " + meta
                            + ", result 0x"
                            + r.getResult().toString());
                } else {
                    LOG.info("    item id "
                            + item.getId() + ", data type "
                            + dataType + ", type '"
                            + type + "': " + sdata
                            + ", " + meta
                            + ", folder id: "
                            + item.getParentFolderId());
                }

                // i wanna be fair for the rest...
                Thread.yield();
            }
        }
    }

    /** Constructs a string representation of the object.
     *
     * The representation is for debug purposes.
     *
     * @return an objects string representation
     */

    @Override
    public String toString() {
        // Debug text with the labels and values appended back to back, no separators between
        // fields.
        StringBuffer s = new StringBuffer();

        s.append("Sync version:").append(syncVersion);
        s.append("Package Type:").append(packageType);
        s.append("Package Flags:").append(
                "0x" + Integer.toHexString(flags));
        s.append("Session id:").append(sessionId);
        s.append("Transaction Id:").append(transactionId);
        s.append("Data Store change count:").append(
                dataStoreChangeCount);
        s.append("Serialized Size:").append(serializedSize);
        s.append("Reached Threshold Size:").append(
                reachedThreshold);
        return s.toString();
    }

    /** Checks whether a supplied sync data object is valid.
     *
     * Validation checks the object itself and all object types it contains.
     *
     * @param syncObj
     *            the supposed sync data object
     *
     * @return true if the object is valid
     */

    public boolean isValidPackage(Object syncObj) {
        // Every header value must have the exact boxed type serialize writes, Short or Integer.
        // Each item is then checked with the session's key resolver, so contentHandler must
        // already be bound.
        if (!(syncObj instanceof IntArrayMap)) {
            LOG.error("Sync package type is incorrect");
            return false;
        }
        IntArrayMap syncPackageMap = (IntArrayMap) syncObj;
        if (!(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_VERSION) instanceof Short)) {
            LOG.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION)"
                    + " type is incorrect");
            return false;
        }
        if (!(syncPackageMap
                .get(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE) instanceof Short)) {
            LOG
            .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE)"
                    + " type is incorrect");
            return false;
        }
        if (!(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_PACKAGE_FLAGS) instanceof Short)) {
            LOG
            .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS)"
                    + " type is incorrect");
            return false;
        }
        if (!(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_SESSION_ID) instanceof Short)) {
            LOG
            .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID)"
                    + " type is incorrect");
            return false;
        }
        if (!(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_TRANSACTION_ID) instanceof Integer)) {
            LOG
            .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID)"
                    + " type is incorrect");
            return false;
        }
        if (!(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT) instanceof Integer)) {
            LOG
            .error("syncPackage.get(Z7Constants."
                    + "Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT)" + " type is incorrect");
            return false;
        }
        if (!(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_REMAINING_ITEM_COUNT) instanceof Integer)) {
            LOG
            .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT)"
                    + " type is incorrect");
            return false;
        }

        // For non-result packages the item list is optional, but when present it must be a List
        // whose entries pass SyncItem validation.
        if (syncPackageMap
                .getShort(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE, (short) 0) != 5) {
            if (syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST) != null
                    && !(syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST) instanceof List)) {
                LOG
                .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)"
                        + " type is incorrect");

                return false;
            }
            List itemList = (List) syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST);
            if (itemList != null) {
                final int size = itemList.size();
                for (int i = 0; i < size; i++) {
                    if (!(itemList.get(i) instanceof IntArrayMap)) {
                        LOG.error("syncPackage "
                                + "itemList entry type is incorrect");
                        return false;
                    }

                    IntArrayMap item = (IntArrayMap) itemList.get(i);
                    if (item == null) {
                        return false;
                    }
                    SyncItem syncItem = new SyncItem(
                            item);
                    if (!syncItem.validateItem(contentHandler.getSession()
                            .getKeyResolver())) {
                        return false;
                    }
                }
            }
        } else {
            // Result packages must carry a List, and a missing one fails here; each entry is
            // validated as a SyncItemResult.
            if (!(syncPackageMap
                    .get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST) instanceof List)) {
                LOG
                .error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)"
                        + " type is incorrect");
                return false;
            }

            List itemList = (List) syncPackageMap.get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST);
            if (itemList != null) {
                final int size = itemList.size();
                for (int i = 0; i < size; i++) {
                    if (!(itemList.get(i) instanceof IntArrayMap)) {
                        LOG.error("syncPackage "
                                + "itemList entry type is incorrect");
                        return false;
                    }

                    IntArrayMap item = (IntArrayMap) itemList.get(i);
                    if (item == null) {
                        return false;
                    }

                    SyncItemResult syncItem = new SyncItemResult(
                            item);
                    if (!syncItem.validateItem(contentHandler
                            .getSession().getKeyResolver())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Handles one received item per call and returns true while more remain. Example with 3 items:
     * calls one and two return true, and call three moves the result list into resultList[0],
     * cancels through the callback and returns false.
     */
    protected boolean processItems(ResultCode[] result, List[] resultList,
            boolean bAbortOnTempError, SyncItemResult[] lastResult) {
        boolean rc = false;

        // On the first call the item list is loaded from the received data, the cursor is reset
        // and an empty result list is sized to match.
        if (items == null) {
            items = ((List) syncData.get(ResultCodes.Z7_KEY_SYNC_ITEM_LIST));
            if (items != null) {
                currentItemIndex = 0;

                contentHandler.resultForCode(-1);

                // create a result list that can be returned when done
                this.resultList = new ArrayList(items.size());
            }
        }

        if (items != null) {
            if (currentItemIndex < items.size()) {
                SyncItem item = new SyncItem((IntArrayMap) items
                        .get(currentItemIndex));

                if (item != null) {
                    // get the item result from the handler
                    SyncItemResult itemResult = new SyncItemResult(
                            ResultCode.OK);
                    if (!outdated) {
                        // Once lastResult[0] holds a failure, every later item is given
                        // TEMPORARY_FAILURE without reaching the callback.
                        if (lastResult[0] != null) {
                            LOG
                            .info("Processing of previous item failed,"
                                    + " requested to skip the current item with temp failure.");
                            // just skip...
                            itemResult = new SyncItemResult(
                                    ResultCode.TEMPORARY_FAILURE);
                        } else {
                            // send it for processing
                            itemResult = contentHandler.openSession(
                                    context, item);
                            // A password failure is recorded as a temporary failure and stored in
                            // lastResult[0], which makes the remaining items skip.
                            if (ResultCode.PASSWORD_FAILURE.equals(itemResult
                                    .getResult())) {
                                LOG
                                .info("Processing item failed with password failure.  replacing result with temp failure.");
                                itemResult = new SyncItemResult(
                                        ResultCode.TEMPORARY_FAILURE);
                                lastResult[0] = itemResult;
                            }
                        }
                    } else {
                        LOG.warn("Received outdated package,"
                                + " ignoring changes for item "
                                + item.getId());
                    }

                    if (itemResult != null) {
                        // With aborting on, a temporary error returns true before the result is
                        // recorded and before the cursor moves, so the next call handles the same
                        // item again.
                        if (bAbortOnTempError
                                && ResultCode.isTemporaryError(itemResult
                                        .getResult())) {
                            // abort on a temporary error if requested
                            LOG
                            .warn("Temporary error processing sync package item,"
                                    + " aborting processing for now");
                            result[0] = ResultCode.TEMPORARY_FAILURE;
                            return true;
                        }

                        // The result takes the item's identifying values before it is added to the
                        // outgoing list.
                        itemResult.copyFromSyncItem(item);
                        this.resultList.add(itemResult);

                        // Conflict-resolved and old-update results are errors only at debug level;
                        // any other error is logged as a warning. Every result stays in the list
                        // either way.
                        if (ResultCode.isError(itemResult
                                .getResult())) {
                            if (itemResult.getResult() != null
                                    && itemResult
                                    .getResult().equals(
                                            ResultCode.CONFLICT_RESOLVED)) {
                                if (LOG.isDebugEnabled()) {
                                    LOG
                                    .debug("processReceivedItem"
                                            + " call resolved a sync conflict");
                                }
                            } else if (itemResult.getResult() != null
                                    && itemResult
                                    .getResult()
                                    .equals(
                                            ResultCode.OLD_UPDATE)) {
                                if (LOG.isDebugEnabled()) {
                                    LOG
                                    .debug("processReceivedItem"
                                            + " call processed an old update");
                                }
                            } else {
                                LOG
                                .warn("processReceivedItem call failed for"
                                        + " '"
                                        + item.getId()
                                        + "', result: "
                                        + itemResult
                                        .getResult());
                            }
                        }
                        // else result was OK, we set it above.
                    } else {
                        LOG
                        .warn("processReceivedItem did not return result for item"
                                + item.getId());
                    }
                }
            }

            // go to the next item if available and set the outbound result list
            currentItemIndex++;

            // The cursor has already moved past the item just handled.
            if (currentItemIndex < items.size()) {
                rc = true;
            } else {
                // make sure our end condition was correct...
                if ((currentItemIndex == items.size())
                        || (items.size() == 0)) {
                    resultList[0] = this.resultList;
                    this.resultList = null;

                    // Called once, when the last item has been handled.
                    contentHandler.cancel();
                    rc = false;
                } else {
                    LOG
                    .error("Error, m_curItemIndex="
                            + currentItemIndex + " and "
                            + "m_itemList.size()=" + items.size());
                }
            }
        }
        return rc;
    }

    /**
     * Same per-call walk as processItems, but over the received purge list, and without the
     * lastResult skipping or the password-failure substitution.
     */
    protected boolean processItemsSimple(ResultCode[] result, List[] resultList,
            boolean bAbortOnTempError) {
        boolean rc = false;

        if (items == null) {
            items = ((List) syncData.get(ResultCodes.Z7_KEY_SYNC_PURGE_LIST));
            if (items != null) {
                currentItemIndex = 0;

                contentHandler.resultForCode(-1);

                // create a result list that can be returned when done
                this.resultList = new ArrayList(items.size());
            }
        }

        if (items != null) {
            if (currentItemIndex < items.size()) {
                SyncItem item = new SyncItem((IntArrayMap) items
                        .get(currentItemIndex));

                if (item != null) {
                    // get the item result from the handler
                    SyncItemResult itemResult = new SyncItemResult(
                            ResultCode.OK);
                    // Outdated packages skip the callback and report OK for each item.
                    if (!outdated) {
                        // send it for processing
                        itemResult = contentHandler.openSession(
                                context, item);
                    } else {
                        LOG.warn("Received outdated package,"
                                + " ignoring changes for item "
                                + item.getId());
                    }

                    if (itemResult != null) {
                        if (bAbortOnTempError
                                && ResultCode.isTemporaryError(itemResult
                                        .getResult())) {
                            // abort on a temporary error if requested
                            LOG
                            .warn("Temporary error processing sync package item,"
                                    + " aborting processing for now");
                            result[0] = ResultCode.TEMPORARY_FAILURE;
                            // The cursor does not advance, so the next call retries this same
                            // item.
                            return true;
                        }

                        itemResult.copyFromSyncItem(item);
                        this.resultList.add(itemResult);

                        if (ResultCode.isError(itemResult
                                .getResult())) {
                            if (itemResult.getResult() != null
                                    && itemResult
                                    .getResult().equals(
                                            ResultCode.CONFLICT_RESOLVED)) {
                                if (LOG.isDebugEnabled()) {
                                    LOG
                                    .debug("processReceivedItem"
                                            + " call resolved a sync conflict");
                                }
                            } else if (itemResult.getResult() != null
                                    && itemResult
                                    .getResult()
                                    .equals(
                                            ResultCode.OLD_UPDATE)) {
                                if (LOG.isDebugEnabled()) {
                                    LOG
                                    .debug("processReceivedItem"
                                            + " call processed an old update");
                                }
                            } else {
                                LOG
                                .warn("processReceivedItem call failed for"
                                        + " '"
                                        + item.getId()
                                        + "', result: "
                                        + itemResult
                                        .getResult());
                            }
                        }
                        // else result was OK, we set it above.
                    } else {
                        LOG
                        .warn("processReceivedItem did not return result for item"
                                + item.getId());
                    }
                }
            }

            // go to the next item if available and set the outbound result list
            currentItemIndex++;

            // True tells processReceivedData's caller to call again for the next purge entry.
            if (currentItemIndex < items.size()) {
                rc = true;
            } else {
                // make sure our end condition was correct...
                if ((currentItemIndex == items.size())
                        || (items.size() == 0)) {
                    // The collected results move to the caller and the field is cleared, so a new
                    // list is built if a new purge list is loaded.
                    resultList[0] = this.resultList;
                    this.resultList = null;

                    contentHandler.cancel();
                    rc = false;
                } else {
                    LOG
                    .error("Error, m_curItemIndex="
                            + currentItemIndex + " and "
                            + "m_itemList.size()=" + items.size());
                }
            }
        }
        return rc;
    }
}

/*
 * Turns a received sync payload into a SyncPackage and drives its item processing through the task
 * scheduler. processWholeSyncPackage deserializes the buffer and then either submits a
 * PROCESS_SYNC_ITEM task or runs the first step inline. processSyncItemAndNotify handles one step
 * and reschedules itself with the same package and holder arrays until processReceivedData reports
 * no more data; it then drains pending work and queues END_PROCESS_SYNC_DATA. resultForCode counts
 * the non-empty packages of a run, and getTransactionPercentage turns that count into a progress
 * estimate. The pending-transaction counter has its own lock, separate from the monitor used by
 * the synchronized methods.
 */
package com.pelvitec.sync2;

import com.pelvitec.preferences.common.Z7ConstantKeys;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.provisioning.TransportPacketHeader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Content handler that receives sync packages and schedules the processing
 * of their items.
 */
public class SyncContentHandlerImpl extends SyncContentHandler {

    /** The current SyncPackage that is processed. */
    SyncPackage currentPackage;
    /**
     * Number of non-empty packages in the current run. resultForCode restarts it at 1 when
     * firstPackage is set. cancel resets it to 0 only between runs.
     */
    int receivedPackages = 0;
    /**
     * After each non-empty package this holds that package's isEndOfData value. When true, the
     * next non-empty package starts a new count.
     */
    public boolean firstPackage = true;

    private final ClientCore connection;
    private final TaskScheduler dispatcher;
    /**
     * A private monitor that guards only pendingTransactions. Pending-count calls therefore never
     * wait on synchronized methods such as processWholeSyncPackage.
     */
    private final Object lock;

    /**
     * Creates a new content handler.
     *
     * @param connection reference to the connection
     */
    public SyncContentHandlerImpl(ClientCore connection,
                                  TaskScheduler dispatcher,
                                  short contentHandlerId,
                                  SyncObserver observer,
                                  SyncService syncService,
                                  SyncSession credentialsHolder, 
                                  TxLogManager txLogs,
                                  boolean encoded) {
        super(contentHandlerId,
              observer,
              syncService,
              credentialsHolder,
              txLogs, 
              encoded);
        this.connection = connection;
        this.dispatcher = dispatcher;
        this.lock = new Object();
    }

    @Override
    public synchronized ResultCode resultForCode(int code) {

        // Package accounting runs only for code -1. It reads currentPackage, so registerListener
        // must have been called first.
        if (code == -1) {
            int size = 0;
            List<?> items = currentPackage.getItems();
            if (items != null) {
                size = items.size();
            }

            // An empty or null item list leaves both counters unchanged. For example, a first
            // 5-item package that is not end of data gives receivedPackages=1 and
            // firstPackage=false; the next non-empty package raises the count to 2.
            if (size != 0) {
                if (firstPackage) {
                    receivedPackages = 1;
                } else {
                    receivedPackages++;
                }

                firstPackage = currentPackage.isEndOfData();
            }

            if (Z7Logger.isLoggable(Level.INFO)) {

                Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl",
                    "current package flags:" + (int) currentPackage.getFlags()
                        + " size=" + size
                        + " remaining="
                        + currentPackage.getRemainingItemCount()
                        + ", received packages:" + receivedPackages
                );
            }
        }
        // Every code, including -1, still reaches the base handler.
        return super.resultForCode(code);
    }
    
    @Override
    protected int incrementPending() {
        synchronized (lock) {
            // Pre-increment, so the caller gets the count after the change.
            return ++pendingTransactions;            
        }
    }

    @Override
    protected int decrementPending() {
        synchronized (lock) {
            return --pendingTransactions;            
        }
    }

    @Override
    public boolean isClosed() {
        synchronized(lock) {
            return (pendingTransactions > 0);            
        }
    }

    /**
     * Registers a SyncPackage with this ContentHandler as the current package.
     *
     * @param pkg The SyncPackage that is to be processed.
     */
    @Override
    public synchronized void registerListener(SyncPackage pkg) {
        super.registerListener(pkg);
        // The base class registers the package first; only then does it become the package that
        // resultForCode and the progress estimate read.
        currentPackage = pkg;
    }

    /**
     * Cancels the current package.
     *
     * @return the result of the canceling process
     */
    @Override
    public ResultCode cancel() {
        currentPackage = null;

        // A cancel in the middle of a run keeps the count, so progress does not jump back to -1.
        if (firstPackage) {
            receivedPackages = 0;
        }

        return super.cancel();
    }

    /**
     * Estimate transaction running progress.
     *
     * @return percentage or -1 if nothing has been received so far.
     */
    public int getTransactionPercentage() {
        int percentage = -1;

        // The result stays -1 until resultForCode has counted at least one non-empty package.
        if (0 != receivedPackages) {
            int totalItems = 0;

            // The item share is halved while a multi-package run is still open, that is, while the
            // last package was not end of data.
            int progress = (firstPackage ? 1 : 2);

            if (null != currentPackage) {
                List<?> slist = currentPackage.getItems();

                if (null != slist) {
                    totalItems = slist.size();
                }
            }

            if (0 != totalItems) {

                // determine percentage stepping which would depend on
                // number of packages received

                int itemPercentageProgress =
                    (100 * currentPackage.getCurrentItemIndex()
                         / totalItems) / progress;

                // Each package closes half of the remaining gap. Example: receivedPackages=2,
                // firstPackage=false, index 4 of 10 gives (400/10)/2=20, then 100-(80/2)=60.
                // Example: receivedPackages=1, firstPackage=true, index 5 of 10 gives 100-50/1=50.
                // All division is integer.
                percentage =
                    100 - (100 - itemPercentageProgress)
                              / (int) Math.pow(2, receivedPackages - 1);

            } else {

                // number of expected items per package is unknown

                if (firstPackage) {
                    // The last package ended the data but its size is unknown, so the estimate
                    // stays just under complete.
                    percentage = 99;
                } else {
                    // Example: receivedPackages=1 gives 100-50=50, and receivedPackages=2 gives
                    // 100-25=75.
                    percentage = 100 - (100 / (int) Math.pow(2, receivedPackages));
                }
            }

            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(
                    Level.FINEST, "SDSyncContentHandlerImpl",
                    "transaction percentage=" + percentage
                        + " package size:" + totalItems);
            }
        }

        return percentage;
    }

    /**
     * Walks log 0 of the credentials and returns true at the first entry whose baseValue9Option3
     * value is 1 or 2 and whose stored SyncItem has an update type other than 0, 2, 3 or 6. It
     * returns false when there are no credentials.
     */
    public boolean hasPendingItems() {
        TxLogManager credentials = getCredentials();
        if (credentials == null) {
            return false;
        } else {
            List<?> upSyncItems = credentials.getLog2((short) 0);
            for (int i = 0; i < upSyncItems.size(); i++) {
                IntArrayMap map = (IntArrayMap) upSyncItems.get(i); 
                if (2 == map.getInt(Z7ConstantKeys.baseValue9Option3, 0) ||
                    1 == map.getInt(Z7ConstantKeys.baseValue9Option3, 0)) {
                    
                    SyncItem item = (SyncItem)map.get2(Z7ConstantKeys.baseValue9Option2);
                    if (item.getUpdateType() != 0 &&
                        item.getUpdateType() != 6 &&
                        item.getUpdateType() != 2 &&
                        item.getUpdateType() != 3) {
                        
                        return true;
                    }
                }
            }
            return false;            
        }
    }

    public boolean processSyncItem(Task task) {
        return processSyncItemAndNotify(task, false);
    }

    /**
     * Runs one processing step for the task's package and returns whether more data remains. With
     * notify true, the final END_PROCESS_SYNC_DATA task is built but not scheduled, which leaves
     * completion to the caller.
     */
    public boolean processSyncItemAndNotify(Task task, boolean notify) {
        // One-element arrays act as out-parameters for processReceivedData. The same holders in
        // properties 7 and 8 travel from task to task.
        ResultCode[] transportResult = new ResultCode[1];
        transportResult[0] = ResultCode.SUCCESS;

        List<?>[] listData = (List[])task.getProperty(7);
        SyncItemResult[] itemResolverData =
            (SyncItemResult[])task.getProperty(8);
        Object header = task.getProperty(3);
        int syncMode = task.getIntProperty(10);
        ResultCode aresult = (ResultCode)task.getProperty(11);

        SyncPackage syncPackage = (SyncPackage)task.getProperty(9);

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl",
                "processing one sync item");
        }

        // Advances the package. The returned flag decides whether a follow-up step or the end task
        // comes next.
        boolean moreData =
            syncPackage.processReceivedData(this, transportResult, listData, itemResolverData);

        int priority;
        Task newTask;

        if(!moreData) {
            drainPending(header, syncMode, listData);

            newTask = new Task(TaskType.END_PROCESS_SYNC_DATA, task.getAccount());
            priority = 0;

            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl",
                    "end process all sync data");
            }
        } else {
            // The carried result changes only on transport success; a failure keeps the previous
            // value.
            if(ResultCode.isSuccess(transportResult[0])) {
                aresult = transportResult[0];
            }

            newTask = new Task(TaskType.PROCESS_SYNC_ITEM, task.getAccount());
            newTask.setProperty(7, listData);
            newTask.setProperty(8, itemResolverData);

            newTask.setProperty(
                10, Integer.valueOf(syncMode));

            newTask.setProperty(11, aresult);

            newTask.setProperty(9, syncPackage);

            // Follow-up item steps get priority 1, while the end task gets 0.
            priority = 1;
        }

        // Scheduling is skipped only when the data is finished and the caller asked to be
        // notified.
        if (moreData || !notify) {

            // Copies priority and properties 2, 3, 4 and 6 from the current task so that every
            // task in the chain carries them unchanged.
            newTask.setPriority(task.getPriority());

            newTask.setIntProperty(
                2, (short) task.getIntProperty(2));
            newTask.setProperty(
                3, task.getProperty(3));
            newTask.setProperty(
                4, (TransportPacketHeader) task.getProperty(4));
            newTask.setProperty(
                6, Integer.valueOf(task.getIntProperty(6)));

            dispatcher.scheduleTask(newTask, priority);
        }

        return moreData;
    }

    /**
     * Synchronized, so two payloads are never deserialized at the same time. The return value is
     * CONTINUE while processing is still running, SUCCESS when it finished inline, or the
     * deserialize result when that result is not a continue code.
     */
    public synchronized ResultCode processWholeSyncPackage(Object transportIdentifier, byte[] dataBuffer, int syncMode, Task task){
        ResultCode returnData;

        if(Z7Logger.isLoggable(Level.INFO)){
            Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl",
                    "start to process whole sync package");
        }

        // The session maps the requested mode. That resolved mode is stored in the package and
        // also in task property 10.
        int packageSyncMode = getSession().resolveSyncMode(syncMode);

        // create the package for the received data
        SyncPackage syncPackage =
            new SyncPackage(this, (short) 0,
                    packageSyncMode,
                    getConfig().getItemCount());

        if (syncPackage == null) {

            returnData = ResultCode.ERROR;

        } else {
            // The transport identifier is set on the package before parsing, so deserialize runs
            // with it in place.
            syncPackage.setContext(transportIdentifier);

            // parse the received data
            returnData = syncPackage.deserialize(dataBuffer);

            // schedule processing of the received items
            if(ResultCode.isContinue(returnData)){
                // Only a continue result from deserialize leads to item processing. The holders
                // start empty, with a null item result.
                ArrayList<?>[] listData = new ArrayList[1];
                SyncItemResult[] itemResolverData = new SyncItemResult[1];
                itemResolverData[0] = null;

                Task newTask = new Task(TaskType.PROCESS_SYNC_ITEM, task.getAccount());

                newTask.setPriority(task.getPriority());

                newTask.setIntProperty(
                    2, (short) task.getIntProperty(2));
                newTask.setProperty(
                    3, task.getProperty(3));
                newTask.setProperty(
                    4, (TransportPacketHeader) task.getProperty(4));
                newTask.setProperty(
                    6, Integer.valueOf(task.getIntProperty(6)));

                newTask.setProperty(7, listData);


                newTask.setProperty(8, itemResolverData);

                newTask.setProperty(
                    10, Integer.valueOf(packageSyncMode));
                newTask.setProperty(11, returnData);


                newTask.setProperty(9, syncPackage);

                // A package with more than one item is handed to the dispatcher and CONTINUE is
                // returned at once. A package with zero or one item, or a null list, is processed
                // inline with notify true.
                if(syncPackage.getItems() != null && syncPackage.getItems().size() > 1){
                    dispatcher.submit(newTask);
                    returnData = ResultCode.CONTINUE;
                }
                else {
                    if(processSyncItemAndNotify(newTask, true)){
                        returnData = ResultCode.CONTINUE;
                    }
                    else {
                        returnData = ResultCode.SUCCESS;
                    }
                }
            }
        }

        return returnData;
    }
    
    @Override
    protected synchronized void handleDeliveryFailure(Object header, ResultCode result) {
        super.handleDeliveryFailure(header, result);
        // After the base handling, a RESET_CONNECTION result also drops the connection through
        // disconnect(false).
        if(ResultCode.RESET_CONNECTION.equals(result)) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "SDSyncContentHandlerImpl",
                        "Attempting to reset connection");
            }
            connection.getConnectionController().disconnect(false);
        }
    }

    /**
     * Lets subclasses schedule tasks on the same scheduler.
     */
    protected TaskScheduler getDispatcher() {
        return dispatcher;
    }
}

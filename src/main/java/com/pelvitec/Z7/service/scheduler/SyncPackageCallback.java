/*
 * Reports the end of a sync package delivery to the callback dispatcher as a sync-done callback,
 * tagged with the request id fixed at construction. The start of a package is ignored.
 */
package com.pelvitec.Z7.service.scheduler;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.sync2.SyncListener;
import com.pelvitec.sync2.SyncPackage;

import java.util.logging.Level;

class SyncPackageCallback implements SyncListener {

    final TaskScheduler scheduler;
    final int requestId;

    SyncPackageCallback(TaskScheduler scheduler, int requestId) {
        this.scheduler = scheduler;
        this.requestId = requestId;
    }

    @Override
    public void onPackageStart(SyncPackage pack) {
        // ignore
    }

    @Override
    public void onPackageComplete(SyncPackage pack, ResultCode resultCode) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Scheduler",
                    "syncPackageDeliveryNotification " + resultCode);
        }
        // The result code is only logged, so the same callback with the same request id is posted
        // whether delivery succeeded or failed.
        CallbackDispatcher.postCallbackWithArg(
                CallbackType2.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE, requestId);
    }

}

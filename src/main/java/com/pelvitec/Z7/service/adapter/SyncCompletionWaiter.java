/*
 * Wakes a waiting thread when the service reports that a sync has finished for one account. Both
 * callback paths funnel into notifyIfSyncDone, which checks the event type and the account id. The
 * waiter is held only weakly, so it may already be collected; if it still exists, notifyAll is
 * called while holding its monitor, as Object.notifyAll requires, so threads blocked in wait on
 * that object resume.
 */
package com.pelvitec.Z7.service.adapter;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackStub;
import com.pelvitec.Z7.logging.CallbackType2;

import java.lang.ref.WeakReference;

class SyncCompletionWaiter extends Z7ServiceCallbackStub {
    private final int accountId;
    private final int requestId;
    private final WeakReference waiterRef;
    
    public SyncCompletionWaiter(int acctId, int reqId, WeakReference waiter) {
        accountId  = acctId;
        requestId  = reqId;
        waiterRef  = waiter;
    }
    
    @Override
    public void onStatus (Bundle info) {
        int type = info.getInt("event-id");
        // Status bundles without a result entry are ignored.
        if (info.containsKey("result")) {
            int resultCode = info.getInt("result");
            notifyIfSyncDone(CallbackType2.fromId(type), resultCode);
        }
    }
    
    @Override
    public void onCallback2(final Z7ServiceCallback data) {
        notifyIfSyncDone(data.getRequestType(), data.getAccountId());
    }

    private void notifyIfSyncDone(CallbackType2 type, int acctId) {
       if (type == CallbackType2.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE) {
           if (acctId == accountId) {
               Log.d("SyncAdapterService", "sync(" + requestId + ") done for account " + acctId);
               Object waiter = waiterRef.get();
               if (waiter != null) {
                   synchronized(waiter) {
                       waiter.notifyAll();
                   }
               }
           }
       }
    }
    

}

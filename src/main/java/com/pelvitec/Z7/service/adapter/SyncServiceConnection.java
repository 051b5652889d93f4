package com.pelvitec.Z7.service.adapter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.preferences.common.Z7ServiceStub;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection of one sync to the Z7 service: once bound it registers a waiter for the account's
 * sync-done callback and asks the service to check the account's mail (256) for updates.
 */
class SyncServiceConnection implements ServiceConnection {
	private final int accountId;
	private final SyncCompletionWaiter waiter;
	private Z7RemoteService remote;

	SyncServiceConnection(int accountId, AtomicInteger syncState, Object syncLock) {
		this.accountId = accountId;
		this.waiter = new SyncCompletionWaiter(accountId, syncState.incrementAndGet(), new WeakReference(syncLock));
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		remote = Z7ServiceStub.asInterface(binder);
		try {
			remote.registerFilteredCallback(waiter, null);
			// checkContentUpdates
			remote.getFolderCount(accountId, 256);
		} catch (RemoteException e) {
			Log.w("SyncAdapterService", "sync request failed for account " + accountId, e);
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		remote = null;
	}

	/**
	 * Called when the sync is done or the wait timed out: the waiter leaves the service.
	 */
	synchronized void finishSync() {
		if (remote != null) {
			try {
				remote.unregisterCallback(waiter);
			} catch (RemoteException e) {
				Log.w("SyncAdapterService", "unregister failed", e);
			}
		}
	}

	/**
	 * Called when the sync thread is interrupted: the account's running content update stops.
	 */
	synchronized void cancelSync() {
		finishSync();
		if (remote != null) {
			try {
				// cancelContentUpdate
				remote.setAccountFlag(accountId, 256);
			} catch (RemoteException e) {
				Log.w("SyncAdapterService", "cancel failed", e);
			}
		}
	}
}

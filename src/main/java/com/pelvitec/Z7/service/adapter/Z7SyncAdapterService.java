package com.pelvitec.Z7.service.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.contacts.ClientCore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service the system binds to run account syncs; each sync is handed to the Z7 service by
 * {@link AccountSyncAdapter}. Each account type that syncs has its own service, declared in the
 * manifest with its sync adapter XML.
 */
public class Z7SyncAdapterService extends Service {

	public static class Work extends Z7SyncAdapterService {}

	/**
	 * Number of the last sync request, shared with the connections that run them.
	 */
	final AtomicInteger syncState = new AtomicInteger();

	/**
	 * Monitor the sync thread waits on until a connection reports the sync done.
	 */
	final Object syncLock = new Object();

	/**
	 * Whether a sync may tell the user that no Google account is set up.
	 */
	boolean warnMissingGoogleAccount = true;

	ClientCore connectionProvider;

	private AccountSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		connectionProvider = Z7App.getInstance().getService();
		syncAdapter = new AccountSyncAdapter(this, getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}

/*
 * Runs a sync request for one account and may first post a warning notification. It then gives up
 * if the connection controller is missing, the link is down without a forced sync, or the account
 * has no positive internal id. Otherwise it binds to the service's IZ7Service intent and blocks on
 * the owning service's shared syncLock, the same lock handed to the SyncServiceConnection it
 * creates.
 */
package com.pelvitec.Z7.service.adapter;

import com.pelvitec.Z7.service.StatusBarNotifier;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.contacts.ConnectionManager;

class AccountSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Owning service; supplies the warning flag, connection provider, sync state, lock and
	 * application context that each sync reads.
	 */
	final Z7SyncAdapterService service;

	/**
	 * Constructs this adapter.
	 */
	public AccountSyncAdapter(final Z7SyncAdapterService service, final Context ctx, final boolean autoInitialize) {
		super(ctx, autoInitialize);
		this.service = service;
	}

	/**
	 * Synchronize with the service.
	 *
	 * @param account
	 *            Account to synchronize.
	 * @param extras
	 *            Extra parameters.
	 * @param authority
	 *            Authority identifier.
	 * @param provider
	 *            Abstraction to the content provider for this sync.
	 * @param result
	 *            Outcome of the synchronization attempt.
	 */
	@Override
	public void onPerformSync(final Account account, final Bundle extras, final String authority,
			final ContentProviderClient provider, final SyncResult result) {

		Log.i("SyncThread", "Sync requested for " + account + " / " + authority);

		// Both the service flag and the shared check must hold; the notification is posted under
		// tag missing_notification_flag with id 1, so repeated syncs replace one notification
		// instead of stacking new ones.
		if (service.warnMissingGoogleAccount && UnsharedCommon.shouldWarnMissingGoogleAccount()) {
			final Context context = getContext();
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final String contentTitle = context.getString(R.string.general_product_nameshort);
			final String contentText = context.getString(R.string.missing_google_account_notification_text);
			final Notification notification = new Notification(android.R.drawable.stat_notify_error, context
					.getString(R.string.missing_google_account_notification_title), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			StatusBarNotifier.setLatestEventInfo(notification, context, contentTitle, contentText, PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_IMMUTABLE));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("missing_notification_flag", 1, notification);
		}

		// make sure attached
		final ConnectionManager connectionManager = service.connectionProvider.getConnectionController();

		if (connectionManager == null) {
			Log.i("SyncThread","Not connected, manager is not yet initialized.");
			return;
		}

		// && binds tighter than ||, so this means connected, or force present and true; for
		// example a disconnected sync with force=false returns here.
		final boolean toService = connectionManager.isConnected() || extras.containsKey("force") && extras.getBoolean("force");
		if (!toService) {
			Log.i("SyncThread","Not connected.  Only forced synchronizations are performed.");
			return;
		}

		final AccountManager manager = AccountManager.get(getContext());
		// The internal id is stored as text in the account's account_internal_id user data, and
		// accounts without it are skipped.
		final String accountIdStr = manager.getUserData(account, "account_internal_id");

		if (accountIdStr == null) {
			Log.d("SyncThread", "account id not found for " + account);
			return;
		}

		// Ids of zero or below end the sync without binding; for example a stored "0" returns
		// here.
		final int accountId = Integer.valueOf(accountIdStr);
		if (accountId <= 0) {
			return;
		}

		final Intent i = new Intent("com.pelvitec.Z7.service.IZ7Service").setPackage(service.getPackageName());
			// The connection receives the account id plus the service's shared sync state and
			// lock, the same lock this thread waits on below.
			final SyncServiceConnection c = new SyncServiceConnection(accountId, service.syncState, service.syncLock);
			service.getApplicationContext().bindService(i, c, Context.BIND_AUTO_CREATE);
			// wait for the connection to signal completion, at most two minutes
			synchronized(service.syncLock) {
				try {
					// wait releases syncLock while blocked, so a notify on it ends the wait early;
					// otherwise it returns after 120000 ms, and either way the sync is finished
					// and the service unbound.
					service.syncLock.wait(2 * 60 * 1000);
					c.finishSync();
					service.getApplicationContext().unbindService(c);
				} catch (InterruptedException e) {
					// An interrupt cancels the sync instead of finishing it, and the binding made
					// above is not released on this path.
					c.cancelSync();
				} catch (Exception ignored) {
					// Any other failure while finishing or unbinding is logged and swallowed, so
					// the sync thread returns normally.
					Log.w("SyncThread", "Unbinding failed.", ignored);
				}
			}
	}
}

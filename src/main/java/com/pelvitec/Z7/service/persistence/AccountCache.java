/*
 * Keeps an in-memory map from account id to Account2, filled once from the accounts content
 * provider by loadAccounts and then kept in step by saveAccount, deleteAccount and cacheAccount.
 * One ReentrantLock guards changes to the map; public readers such as getSpecialAccounts call
 * other locked methods while holding it, which the reentrant lock allows. A new account goes
 * through createAccount, which reserves an id and holds the result in lastAccount, and then
 * through saveAccount, which writes it to store 16, caches it, stores push defaults and broadcasts
 * ACCOUNT_ADDED. Deletion removes the stored item, the per-account preferences and map entry, any
 * native system account and the data stores, and broadcasts ACCOUNT_REMOVED.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Message;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.IspProvider;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.settings.SettingsHelper;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.settings.SettingValue;
import com.pelvitec.provisioning.TransportAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Caches the accounts stored in the accounts provider.
 */
public class AccountCache {
	private final ClientCore host;
	/**
	 * Keys are account ids autoboxed to Integer, so get and remove must be called with the int
	 * account id.
	 */
	private final Map accounts;

	// Account made by createAccount(), returned by getAccount() until it is cached
	private Account2 lastAccount;
	private ReentrantLock lock;
	/**
	 * Set only after a provider read that threw nothing; clearCache leaves it untouched.
	 */
	private boolean loaded = false;
	private AccountManager accountManager;
	/**
	 * Raised by each cacheAccount, lowered by deleteAccount only for accounts whose connected flag
	 * is false, and zeroed by clearCache.
	 */
	private int accountCount;
	/**
	 * Seeded from the "highest_used_account_id" preference (0 if absent), raised by loadAccounts
	 * to the largest id read and incremented by createAccount.
	 */
	private int highestAccountId;

	public AccountCache(final ClientCore host) {
		this.host = host;
		this.accountManager = AccountManager.get(host.getContext());
		this.lock = new ReentrantLock();
		this.accounts = new HashMap();
		this.highestAccountId = UnsharedCommon.getDefaultPrefs().getInt("highest_used_account_id", 0);
	}

	/**
	 * Flushes each cached account's data store under the lock; it does not load first, so before
	 * loadAccounts nothing is flushed.
	 */
	public void refreshAll() {
		if (lock != null) {
			lock.lock();
			try {
				if (accounts != null) {
					final Iterator iterator = accounts.values().iterator();
					while (iterator.hasNext()) {
						final Account2 account2 = (Account2) iterator.next();
						account2.flushDataStore();
					}
				}
			} finally {
				lock.unlock();
			}
		}
	}
	public int getAccountCount(){
		return accountCount;
	}

	/**
	 * @return the accounts whose status is 6
	 */
	public Collection getSpecialAccounts() {
		// getAccounts takes the same lock again inside this block, which is allowed because the
		// lock is reentrant.
		lock.lock();

		ArrayList accounts = new ArrayList();

		try {
			Iterator i = getAccounts().iterator();

			while (i.hasNext()) {
				Account2 account = (Account2) i.next();
				if(account.accountStatus == 6){
					accounts.add(account);
				}
			}
		}
		finally {
			lock.unlock();
		}

		return accounts;
	}
	public Collection<Account2> getAccounts() {
		lock.lock();
		try {
			// A no-op after the first successful load; the returned list is a copy, so callers can
			// iterate it while the map changes.
			loadAccounts();
			return new ArrayList(accounts.values());
		} finally {
			lock.unlock();
		}
	}
	/**
	 * loadAccounts reads the cursor by index, so this order must match those reads, e.g. index 17
	 * is account_id and 20 is _id.
	 */
	private static final String[] accountColumns = 
		{
		"name", 				// 0
		"allow_pwd_save", 		// 1
		"user_name", 			// 2
		"password", 			// 3
		"endpoint", 			// 4
		"email", 				// 5
		"enterprise", 			// 6
		"status", 				// 7
		"name_id", 				// 8
		"scope", 				// 9
		"url", 					// 10
		"last_sync", 			// 11
		"isp_server_id", 		// 12
		"mode", 				// 13
		"do_certs", 			// 14
		"is_expired", 			// 15
		"is_exclusive", 		// 16
		"account_id", 			// 17
		"service_states", 		// 18
		"needs_pwd_save",		// 19
		"_id",					// 20
		"provision_name"		// 21
		}; 
	public void loadAccounts() {
		lock.lock();
		try {
			if (loaded) {
				return;
			}

			// No selection and no sort order, so every row comes back in the provider's order.
			Cursor cursor = Z7App.getInstance().getContentResolver().query(
				AccountContract.accountsUri, 
				accountColumns, 
				null, 
				null, 
				null
			);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Account2 account = DataStoreFactory.createStoreWithOptions(
							this.host, 
							cursor.getString(0),                // name
							cursor.getInt(17),             		// account_id
							cursor.getInt(20),             		// _id
							cursor.getInt(1) == 1, 				// allow_pwd_save
							cursor.getInt(19) == 1,             // needs_pwd_save
							cursor.getString(2), 				// user_name
							cursor.getString(3), 				// password
							new TransportAddress(cursor.getString(4)),  // endpoint
							cursor.getString(5), 				// email
							cursor.getString(6), 				// enterprise
							(byte)cursor.getInt(7), 			// status
							cursor.getString(8), 				// name_id
							cursor.getInt(9), 				    // scope
							cursor.getString(10), 				// url
							cursor.getInt(11), 				    // last_sync
							cursor.getInt(12),                  // isp_server_id
							cursor.getInt(13),                  // mode
							cursor.getInt(14) == 1,             // do_certs
							cursor.getInt(16) == 1,             // is_exclusive
							cursor.getString(21));				// provision_name
						// The service_states blob is restored separately after the account is
						// built.
						account.deserializeServiceStates(cursor.getBlob(18));
						cacheAccount(account);
						// Example: preference value 5 and provider ids 3 and 7 leave 7, so the
						// next createAccount hands out 8.
						highestAccountId = Math.max(account.accountId, highestAccountId);
					} while (cursor.moveToNext());
				} else {
					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "SystemDataCache", "no accounts found");
					}
				}
				// Skipped when an exception is thrown, so the next call queries the provider
				// again.
				loaded = true;
			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "SystemDataCache", "Failed to get account"+cursor, ex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} finally {
			lock.unlock();
		}
	}
	public void clearCache() {
		lock.lock();
		try {
			accountCount = 0;
			accounts.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the account with the given id, or null if it is not cached or
	 * is being removed.
	 */
	public Account2 getAccount(final int accountId) {
		// Checked without the lock; it lets callers reach an account from createAccount before
		// saveAccount puts it in the map.
		if ((lastAccount != null) && (lastAccount.accountId == accountId)) {
			return lastAccount;
		}

		lock.lock();
		try {
			final Account2 account = (Account2) accounts.get(accountId);
			if (null != account) {
				// Accounts being removed are reported as absent.
				if (account.isNotRemoving()) {
					return account;
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates a new account with the next account id. It is not cached until
	 * it is saved.
	 */
	public Account2 createAccount(short ispId, String name) {
		// Example: highestAccountId 254 gives id 255, so the lowest key from 1 upward with no map
		// entry is used instead, e.g. 3 when 1 and 2 are taken.
		int id = ++highestAccountId;
		if (id >= 255) {
			// reuse the lowest free account id
			id = 0;
			lock.lock();
			try {
				while (accounts.get(++id) != null);
				if (id >= 255 && Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "SystemDataCache", "Could not find valid account identifier, using invalid id " + id);
				}
			} finally {
				lock.unlock();
			}
		}
		else {
			// The counter is persisted only here, when the new id stays below 255.
			UnsharedCommon.getDefaultPrefs().edit().putInt("highest_used_account_id", highestAccountId).commit();
		}
		lastAccount = DataStoreFactory.createStore(ispId, this.host, id, name);
		return lastAccount;
	}

	public void saveAccount(Account2 account) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "SystemDataCache", "addAccount " + account);
		}
		try {
			account.init2();
			account.connected = false;
			// writeItem returns the item key, which later writes and deleteItem use.
			account.port = this.host.getStore(16, 0).writeItem(
				account.port, 
				account
			);
			// A native system account is added only for email accounts with a non-empty address.
			if (account.isEmailAccount() && !CommonUtils.isNullOrEmpty(account.email)) {
				Account2.addNativeAccount(accountManager, account);
			}
			cacheAccount(account);
			// Runs after caching; the defaults go to the preferences indexed by the account id.
			applyDefaultPushSettings(account);

			final Intent intent = new Intent("com.pelvitec.Z7.ACCOUNT_ADDED");
			intent.putExtra("account_name", account.username);
			intent.putExtra("isp", account.isp);
			intent.putExtra("account_id", account.accountId);
			intent.putExtra("account_type", account.flags);
			if (account.isImAccount()) {
				intent.putExtra("isp_type", IspProvider.lookup(account.isp).id);
			}
			CallbackDispatcher.broadcastEvent(intent);
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "SystemDataCache", "Not able to save account ", ex);
			}
			// deleteAccount rolls back the partial save and also broadcasts ACCOUNT_REMOVED.
			account.resetDataStore();
			deleteAccount(account);
		}
	}

	// Stores the push defaults from the resources in the account's preferences
	private void applyDefaultPushSettings(Account2 account) {
		// Each flag default is true only when its integer resource equals 1.
		Resources resources = host.getContext().getResources();
		PrefsEditor editor = UnsharedCommon.getPrefsByIndex(account.accountId).edit();

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				24,
				Boolean.valueOf(
					(resources.getInteger(R.integer.push_default_always_on_home) == 1)
				),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				23,
				Boolean.valueOf(
						(resources.getInteger(R.integer.push_default_always_on_weekends) == 1)
						),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				18,
				Boolean.valueOf(
						(resources.getInteger(R.integer.push_default_turn_off_at_low_power) == 1)
						),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				2,
				Boolean.valueOf(
						(resources.getInteger(R.integer.push_default_always_on_roam) == 1)
						),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				7,
				Short.valueOf(
					(short) resources.getInteger(R.integer.settings_push_working_days)
				),
				(short) 64
			),
			editor
		);

		// Hour values become milliseconds, e.g. 8 gives 28,800,000; the long literal keeps the
		// product in long arithmetic.
		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				3,
				new Date(
					(
						resources.getInteger(R.integer.push_default_weekday_start) * 3600000L
					)
				),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				4,
				new Date(
					(
						resources.getInteger(R.integer.push_default_weekday_stop) * 3600000L
					)
				),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				5,
				new Date(
					(
						resources.getInteger(R.integer.push_default_weekend_start) * 3600000L
					)
				),
				(short) 64
			),
			editor
		);

		SettingsHelper.savePreference(
			new SettingValue(
				(short) 0,
				0,
				6,
				new Date(
					(
						resources.getInteger(R.integer.push_default_weekend_stop) * 3600000L
					)
				),
				(short) 64
			),
			editor
		);

		// One commit writes all nine values together.
		editor.commit();
	}

	private void cacheAccount(final Account2 account) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "SystemDataCache", "account added " + account.accountName + " ,id:" + account.accountId + "," + account.port);
		}
		lock.lock();
		try {
			accountCount++;
			accounts.put(account.accountId, account);

		} finally {
			lock.unlock();
		}
		// Once the account is in the map, getAccount reads it there instead of through
		// lastAccount.
		if (lastAccount != null) {
			if (lastAccount.accountId == account.accountId) {
				lastAccount = null;
			}
		}
		
		// Feed accounts get message 41 with the account id as arg1, delivered after 10 seconds.
		if (account.isFeedAccount()) {
			Message message = Message.obtain(
				CallbackDispatcher.getInstance().getHandler(), 
				41, 
				account.accountId, 
				-1
			);
			CallbackDispatcher.getInstance().getHandler().sendMessageDelayed(message, 10000);
		}
		
		if (account.isPingAccount() || account.isFeedAccount()) {
			// Feed accounts use 282 and ping accounts 284, so a feed account receives both delayed
			// messages.
			int callbackType = account.isFeedAccount() 
				? 282 
				: 284;
			Message message = Message.obtain(
				CallbackDispatcher.getInstance().getHandler(), 
				462, 
				callbackType, 
				account.getAccountId()
			);
			CallbackDispatcher.getInstance().getHandler().sendMessageDelayed(message, 10000);
		}
	}

	/**
	 * Appends a number to the account name until no other account of the
	 * same ISP has that name.
	 * 
	 * @param account
	 *            Account object with pre-filled user data
	 */
	public void makeNameUnique(final Account2 account) {
		String nameTemplate = account.accountName;
		int i = 2;
		// Each number is added to the original name: with "Mail" and "Mail 2" taken, the result is
		// "Mail 3".
		while (hasAccount(nameTemplate, account.isp)) {
			nameTemplate = account.accountName + " " + i++;
		}
		account.accountName = nameTemplate;
	}

	boolean hasAccount(final String accountName, final String isp) {
		lock.lock();

		try {
			for (Iterator i = accounts.values().iterator(); i.hasNext();) {
				final Account2 account = (Account2)i.next();
				if (accountName.equals(account.accountName) && isp.equals(account.isp)) {
					// Matches with status 5 do not count; only the cached map is checked, with no
					// load first.
					if (account.accountStatus != 5) {
						return true;
					}
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	public void deleteAccount(final Account2 account) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "SystemDataCache", "[SDC] Deleting account " + account);
		}
		// The stored item and the per-account preferences are removed before the map entry, while
		// the account's fields are still intact.
		this.host.getStore(16, 0).deleteItem(account.port);
		UnsharedCommon.getPrefsByIndex(account.accountId).edit().clear().commit();
		lock.lock();
		try {
			accounts.remove(account.accountId);

			// Only accounts with connected false lower the count.
			if (account.connected == false) {
				accountCount--;
			}

		} finally {
			lock.unlock();
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "SystemDataCache", "account removed");
		}
		final Intent intent = new Intent("com.pelvitec.Z7.ACCOUNT_REMOVED");
		intent.putExtra("account_name", account.username);
		intent.putExtra("isp", account.isp);
		intent.putExtra("account_id", account.accountId);
		intent.putExtra("account_type", account.flags);
		if (account.isImAccount()) {
			intent.putExtra("isp_type", IspProvider.lookup(account.isp).id);
		}
		CallbackDispatcher.broadcastEvent(intent);
		CallbackDispatcher.postCallbackWithArg(CallbackType2.Z7_CALLBACK_ACCOUNT_REMOVED, account.accountId);
		Account nativeAccount = account.getNativeAccount();
		if (nativeAccount != null) {
			accountManager.removeAccount(nativeAccount, null, null);
		}
		// Data stores are cleared last, after listeners have been told of the removal.
		account.getDataStore().clearAllStores();
	}

	/**
	 * Updates account settings
	 * 
	 * @param account
	 *            Account object with updated data
	 */
	public void updateAccount(final Account2 account) {
		// Connected accounts are left unwritten; write failures are logged and not rethrown.
		if (!account.connected) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "SystemDataCache", "Updating account " + account + " data");
			}
			try {
				account.port = host.getStore(16, 0).writeItem(
						account.port, 
						account
					);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "SystemDataCache", "[SystemDataCache.updateAccount]", e);
				}
				e.printStackTrace();
			}
		}
	}

	public Collection<Account2> values() {
		// Unlike getAccounts, this returns the map's live view, with no copy, no lock and no load.
		return accounts.values();
	}
}

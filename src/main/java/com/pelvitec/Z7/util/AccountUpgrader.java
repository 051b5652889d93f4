package com.pelvitec.Z7.util;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.TaskListener;

import java.util.Collection;

/**
 * A simple class that handles upgrades or migration of account specific data
 */
public class AccountUpgrader
{
	/**
	 * Only version 0 triggers work; other versions do nothing.
	 */
	public static void upgradeToVersion(ClientCore _cc, int _new_version)
	{
		switch (_new_version)
		{
			case 0:
				// the accounts are upgraded only if at least 16 ids were used
				int highest = UnsharedCommon.getDefaultPrefs()
					.getInt("highest_used_account_id", 0);
				// The preference default is 0, so installs that never stored it are not migrated.
				if (highest < 16) break;
				migrateAccounts(_cc);
				break;
			default:
				break;
		}
	}

	private static void migrateAccounts(ClientCore _cc)
	{
		@SuppressWarnings("unchecked")
		Collection<Account2> accounts = (Collection<Account2>) _cc.getAccountStore().getAccounts();
		for (Account2 a : accounts)
		{
			// start the upgrade process
			a.getTaskScheduler().submitRefresh(a, (TaskListener) null);
		}
	}
}

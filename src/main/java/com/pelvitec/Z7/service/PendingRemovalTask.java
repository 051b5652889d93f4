/*
 * Runnable that queues default-profile updates through the service scheduler. It submits one
 * update with a null account, then one update for each cached account that is not being removed.
 */
package com.pelvitec.Z7.service;

import java.util.Collection;

import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;

class PendingRemovalTask
  implements Runnable
{
  final Z7Service service;

  PendingRemovalTask(Z7Service service)
  {
    this.service = service;
  }

  @Override
  public void run()
  {
    AccountCache cache = this.service.serviceContext.getAccountStore();

    // Nothing at all is submitted when the account store is null or holds no accounts, not even
    // the null-account update.
    if (cache != null)
    {
      Collection accounts = cache.getAccounts();

      if (accounts.size() != 0) {
        this.service.scheduler.submitDefaultProfileUpdate((Account2) null);

        // accounts with status 5 are being removed and are skipped
        for (Account2 account : (Collection<Account2>) accounts)
          switch (account.accountStatus) {
          case 5:
            break;
          default:
            this.service.scheduler.submitDefaultProfileUpdate(account);
          }
      }
    }
  }
}

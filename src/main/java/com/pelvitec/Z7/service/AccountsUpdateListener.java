/*
 * Forwards Android account-list changes to the owning service: each update is logged at FINEST and
 * the account array is passed unchanged to Z7Service.checkAccounts.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class AccountsUpdateListener
  implements OnAccountsUpdateListener
{
  final Z7Service service;

  AccountsUpdateListener(Z7Service service)
  {
    this.service = service;
  }

  @Override
  public void onAccountsUpdated(Account[] accounts)
  {
    if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7Service", "onAccountsUpdated");

    this.service.checkAccounts(accounts);
  }
}

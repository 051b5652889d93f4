/*
 * Runnable that upgrades accounts in the service context to the version given by the
 * handle_upgrade intent extra, which defaults to 0 when absent.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;

import com.pelvitec.Z7.util.AccountUpgrader;

class UpgradeTask
  implements Runnable
{
  final Z7Service service;
  final Intent intent;

  UpgradeTask(Z7Service service, Intent intent)
  {
    this.service = service;
    this.intent = intent;
  }

  @Override
  public void run()
  {
    AccountUpgrader.upgradeToVersion(this.service.serviceContext, this.intent.getIntExtra("handle_upgrade", 0));
  }
}

/*
 * Refresh-data preference click handler for an email account screen. It shows a confirmation
 * dialog naming the account and keeps the activity, the account record and its sync status in
 * fields. RefreshConfirmListener reads those fields when the user confirms.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.preference.Preference;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.client.account.AccountRecord;
import com.pelvitec.Z7.client.account.ClientAccount;

class RefreshDataClickListener implements Preference.OnPreferenceClickListener
{
   final EmailAccountPreferencesActivity activity;
   final AccountRecord account;
   final ClientAccount syncStatus;
   
   RefreshDataClickListener(EmailAccountPreferencesActivity activity,
                            AccountRecord account,
         ClientAccount syncStatus)
   {
      this.activity = activity;
      this.account = account;
      this.syncStatus = syncStatus;
   }

   @Override
   public boolean onPreferenceClick(Preference preference)
   {
      String label = account.getName();
      
      new AlertDialog.Builder(activity)
      .setTitle(R.string.menu_item_refresh_data)
      .setMessage(activity.getString(R.string.settings_refresh_data).replace("{0}", label))
      .setPositiveButton(R.string.button_yes, 
         new RefreshConfirmListener(this))
      .setNegativeButton(R.string.button_no, null)
      .create()
      .show();
      
      // Returning true marks the click as handled.
      return true;
   }
}

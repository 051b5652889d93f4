/*
 * Handles the Yes button of the refresh-data confirmation by looking at the sync state of the
 * account that owns the clicked listener. When the account is roaming, the activity shows its
 * roaming warning with the paused flag. Otherwise, a paused account leads to resolveAccountId, and
 * an active one to registerServiceCallback.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.DialogInterface;

class RefreshConfirmListener implements DialogInterface.OnClickListener
{
   final RefreshDataClickListener clickListener;
   
   RefreshConfirmListener(RefreshDataClickListener clickListener)
   {
      this.clickListener = clickListener;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      // Paused is read before the roaming check so the warning branch can pass it on; the button
      // index is not used, since this listener is set only on the positive button.
      boolean paused = clickListener.syncStatus.isPaused();
      
      if (clickListener.syncStatus.isRoaming())
      {
         clickListener.activity.showRoamingWarning(paused);
      }
      else
      {
         if (paused)
         {
            clickListener.activity.resolveAccountId();
         }
         else
         {
            clickListener.activity.registerServiceCallback();
         }
      }
   }
}

/*
 * Forwards changes of an email account screen's quiet-nights and quiet-weekends checkboxes to the
 * activity, passing the screen and the new boolean value.
 */
package com.pelvitec.Z7.app.preferences;

import android.preference.Preference;
import android.preference.PreferenceScreen;

class EmailAccountScreenListener implements Preference.OnPreferenceChangeListener
{
   final EmailAccountPreferencesActivity activity;
   final PreferenceScreen screen;
   
   EmailAccountScreenListener(EmailAccountPreferencesActivity activity,
                              PreferenceScreen screen)
   {
      this.activity = activity;
      this.screen = screen;
   }

   @Override
   public boolean onPreferenceChange(Preference pref, Object value)
   {
      if (pref == activity.quietNightsPref)
      {
         activity.setQuietTimeEnabled(screen, ((Boolean)value).booleanValue());
      }
      else if (pref == activity.quietWeekendsPref)
      {
         activity.setWeekendDaysEnabled(screen, (Boolean)value);
      }
      
      // Returning true lets every change be stored, including changes to preferences this listener
      // does not handle.
      return true;
   }
}

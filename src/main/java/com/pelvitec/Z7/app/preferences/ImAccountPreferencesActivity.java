/*
 * Instant-messaging account settings screen built from R.xml.im_preferences. The four checkboxes
 * are looked up while the preferences are added, and bindPreferences later sets them from the
 * loaded settings map. The auto sign-in option can be used only when the saved-password setting is
 * true.
 */
package com.pelvitec.Z7.app.preferences;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.pelvitec.Z7.R;

public class ImAccountPreferencesActivity extends PreferenceBaseActivity
{
   CheckBoxPreference autoSignInPreference;
   CheckBoxPreference newMessageNotificationPreference;
   CheckBoxPreference audioNotificationPreference;
   CheckBoxPreference vibratePreference;   
   
   @Override
   protected void addPreferences()
   {
      // The preferences are looked up here because the base onCreate calls addPreferences before
      // loadPreferences, which then calls bindPreferences.
      addPreferencesFromResource(R.xml.im_preferences);
      
      final PreferenceScreen ps = getPreferenceScreen();
      autoSignInPreference = (CheckBoxPreference)ps.findPreference("checkbox_auto_sign_in");
      newMessageNotificationPreference = (CheckBoxPreference)ps.findPreference("checkbox_new_message_notification");
      audioNotificationPreference = (CheckBoxPreference)ps.findPreference("checkbox_audio_notification");
      vibratePreference = (CheckBoxPreference)ps.findPreference("checkbox_vibrate");
   }
   
   @Override
   protected void bindPreferences()
   {
      // Unlike the three checkboxes below, these two values are unboxed directly, so both keys
      // must be present in the settings map.
      autoSignInPreference.setEnabled((Boolean)remoteSettings.get("checkbox_save_password"));
      autoSignInPreference.setChecked((Boolean)remoteSettings.get("checkbox_auto_sign_in"));
      
      Boolean newMessagePref = (Boolean)remoteSettings.get("checkbox_new_message_notification");
      if (newMessagePref != null)
      {
         newMessageNotificationPreference.setChecked(newMessagePref);
      }
      
      Boolean audioPref = (Boolean)remoteSettings.get("checkbox_audio_notification");
      if (audioPref != null)
      {
         audioNotificationPreference.setChecked(audioPref);
      }  
      
      Boolean vibratePref = (Boolean)remoteSettings.get("checkbox_vibrate");
      if (vibratePref != null)
      {
         vibratePreference.setChecked(vibratePref);
      }  
   }

   /**
    * The summaries on this screen do not depend on values.
    */
   @Override
   void updateSummaries()
   {
   }
}

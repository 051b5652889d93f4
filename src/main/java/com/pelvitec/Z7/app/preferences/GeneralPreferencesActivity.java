/*
 * General settings screen built from R.xml.preferences on top of PreferenceBaseActivity. It fills
 * the log level and notification checkboxes from the loaded settings map, and shows the app-lock
 * category only when AppLock supports it. It trims the encoding list to charsets the runtime
 * supports. A click on the change-password item opens AppLockPasswordSelection. Activity results
 * for request 101 set the app-lock checkbox and the password item, and other request codes go to
 * the base class.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppLockPasswordSelection;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class GeneralPreferencesActivity extends PreferenceBaseActivity
{
   public static String TAG = "GeneralPreferencesActivity";
   
   CheckBoxPreference beepPreference;
   CheckBoxPreference visualPreference;
   CheckBoxPreference vibratePreference;
   CheckBoxPreference allowLogDownloadPreference;
   ListPreference     logLevelPreference;
   CheckBoxPreference  appLockEnabledPreference;
   PreferenceScreen    appLockPasswordPreference;
   ListPreference      encodingPreference;
   private OnPreferenceChangeListener appLockListener;
   
   public GeneralPreferencesActivity()
   {
      super();
      appLockListener = new AppLockPreferenceListener(this);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The base onCreate has already loaded and bound preferences by this point; the flag is
      // first read in onResume, so app lock is enforced from the first resume.
      appLockEnabled = true;
   }
   
   @Override
   protected void addPreferences()
   {
      addPreferencesFromResource(R.xml.preferences);
   }
   
   @Override
   public void loadPreferences(int whichevent)
   {
      // The argument is replaced by 0, which only stops loadPreferences from writing the signature
      // defaults; the settings map is still chosen by the accountId field.
      super.loadPreferences(0);
   }
   
   @Override
   protected void bindPreferences()
   { 
      final PreferenceScreen screen = getPreferenceScreen();
      encodingPreference = (ListPreference)screen.findPreference("pref_encoding");
      
      logLevelPreference = (ListPreference)screen.findPreference("list_log_level");
      // The list shows the value from the loaded settings rather than the locally stored one.
      logLevelPreference.setValue((String)remoteSettings.get("list_log_level"));      
      logLevelPreference.setOnPreferenceChangeListener(
         new SyncIntervalChangeListener(this));
      
      allowLogDownloadPreference = (CheckBoxPreference)screen.findPreference("checkbox_allow_log_download"); 
      beepPreference = (CheckBoxPreference)screen.findPreference("checkbox_beep");        
      visualPreference = (CheckBoxPreference)screen.findPreference("checkbox_visual"); 
      vibratePreference = (CheckBoxPreference)screen.findPreference("checkbox_vibrate");  
      appLockPasswordPreference = (PreferenceScreen)screen.findPreference("screen_app_lock_change_password");
      appLockEnabledPreference = (CheckBoxPreference)screen.findPreference("checkbox_app_lock_enabled");
      // When app lock is supported, the checkbox reflects whether a password exists, and the
      // change-password item is usable only in that case.
      if (AppLock.isAppLockSupported(this))
      {
         appLockEnabledPreference.setChecked(AppLock.hasPassword(this));
         appLockEnabledPreference.setOnPreferenceChangeListener(appLockListener);
         appLockPasswordPreference.setEnabled(AppLock.hasPassword(this));
      }
      else
      {
         // When app lock is not supported, the whole category is removed, so neither app-lock
         // preference is shown.
         final PreferenceCategory prefCat = (PreferenceCategory)screen.findPreference("category_app_lock");
         getPreferenceScreen().removePreference(prefCat);
      }
      
      // Each checkbox is overwritten only when its key is present in the loaded settings;
      // otherwise it keeps its stored state.
      Boolean allowLogDownload = (Boolean)remoteSettings.get("checkbox_allow_log_download");
      if (allowLogDownload != null)
      {
         allowLogDownloadPreference.setChecked(allowLogDownload);
      }
      Boolean beep = (Boolean)remoteSettings.get("checkbox_beep");
      if (beep != null)
      {
         beepPreference.setChecked(beep);
      }
      Boolean visual = (Boolean)remoteSettings.get("checkbox_visual");
      if (visual != null)
      {
         visualPreference.setChecked(visual);
      }
      Boolean vibrate = (Boolean)remoteSettings.get("checkbox_vibrate");
      if (vibrate != null)
      {
         UnsharedCommon.isSilentMode();
          
         vibratePreference.setChecked(vibrate);
      }
      updateSummaries();
   }

   
   @Override
   void updateSummaries()
   {
      // The log level summary shows the label of the selected entry.
      if (logLevelPreference != null)
      {
         logLevelPreference.setSummary(logLevelPreference.getEntry());
      }
      if (encodingPreference != null)
      {
         String value = encodingPreference.getValue();
         // For "auto" the summary shows the resolved default encoding in parentheses; any other
         // value shows the entry label followed by that value.
         if (value.equals("auto"))
         {
            value = AppUtilities.getDefaultEncoding();
         }
         encodingPreference.setSummary(
               encodingPreference.getEntry() + " (" + value + ")");
         CharSequence entries[] = encodingPreference.getEntries();
         CharSequence values[] = encodingPreference.getEntryValues();
         List<CharSequence> filteredEntries = new LinkedList<CharSequence>();
         List<CharSequence> filteredValues = new LinkedList<CharSequence>();
         boolean changed = false;
         // Entries are kept when their value is "auto" or a charset name that Charset.isSupported
         // accepts, and each value is logged either way; entries and values stay paired by index.
         for (int index = 0; index < entries.length; index++)
         {
            if (values[index].equals("auto") || Charset.isSupported(values[index].toString()))
            {
               if (Z7Logger.isLoggable(Level.WARNING))
               {
                  Z7Logger.log(Level.WARNING, TAG, "Supports encoding " +  values[index]);
               }
               filteredEntries.add(entries[index]);
               filteredValues.add(values[index]);
            }
            else
            {
               if (Z7Logger.isLoggable(Level.WARNING))
               {
                  Z7Logger.log(Level.WARNING, TAG, "Does not support encoding " +  values[index]);
               }
               changed = true;
            }
         }
         // The arrays are replaced only when something was dropped, so later calls on the already
         // filtered list leave them alone.
         if (changed)
         {
            encodingPreference.setEntries(
               filteredEntries.toArray(new CharSequence[filteredEntries.size()]));
            encodingPreference.setEntryValues(
               filteredValues.toArray(new CharSequence[filteredValues.size()]));
         }
      }
   }

   @Override
   public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, 
                                         Preference preference)   
   {
      boolean handled = false;
      
      // The change-password item is matched by its title, compared case-insensitively with the
      // resource string, not by its key.
      if ((preference.getTitle() != null) && (getString(R.string.settings_app_lock_change_password_title).
            equalsIgnoreCase(preference.getTitle().toString())))
      {
         final Intent intent = new Intent(this, AppLockPasswordSelection.class);
         intent.putExtra("extra_launch_type_change_password", true);
         startActivity(intent);
         handled = true;
      }
      else
      {
         handled = super.onPreferenceTreeClick(preferenceScreen, preference);
      }
      return handled;
   }
   
   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      if (Z7Logger.isLoggable(Level.FINE))
      {
         Z7Logger.log(Level.FINE, TAG, "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
      }
      switch (requestCode)
      {
         // Both app-lock preferences follow whether the password selection returned RESULT_OK.
         case 101:
            appLockEnabledPreference.setChecked(resultCode == Activity.RESULT_OK);
            appLockPasswordPreference.setEnabled(resultCode == Activity.RESULT_OK);
            break;
         default:
            // Other codes, including those the base class handles specially, go to
            // PreferenceBaseActivity.
            super.onActivityResult(requestCode, resultCode, data);
      }
   }
   
   /**
    * Keys of this screen's preferences, including the app-lock category and the change-password
    * screen as well as the value-holding settings.
    */
   public static final String PREFERENCE_KEYS[] = {
      "checkbox_beep",
      "checkbox_visual",
      "checkbox_vibrate",
      "list_log_level",
      "checkbox_allow_log_download",
      "prefs_support_tools",
      "prefs_email_store_path_settings",
      "edittext_default_path_to_save_attachments",
      "checkbox_save_attachments_without_file_browser",
      "category_app_lock",
      "checkbox_app_lock_enabled",
      "screen_app_lock_change_password"
   };
}

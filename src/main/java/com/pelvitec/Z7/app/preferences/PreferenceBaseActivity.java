/*
 * Base for the settings screens. onCreate resolves the account id, either from an int extra or
 * from an Account extra through AccountManager user data, and then calls addPreferences.
 * loadPreferences waits for the service connection and copies the account's or the default
 * settings map from UnsharedCommon into the default SharedPreferences. It stores each value with a
 * type chosen by its key name, then calls bindPreferences and applies forced locks. While the
 * activity is resumed, each SharedPreferences change is written back into the map and recorded as
 * an old/new pair. onPause sends the collected pairs to ServiceClient in one call. When
 * appLockEnabled is set, lifecycle and input events are reported to AppLock.
 */
package com.pelvitec.Z7.app.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.ServiceClient;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public abstract class PreferenceBaseActivity extends PreferenceActivity implements 
   SharedPreferences.OnSharedPreferenceChangeListener, ActivityResultLauncher
{
   SharedPreferences sharedPreferences;
   /**
    * Settings loaded from UnsharedCommon; onSharedPreferenceChanged writes edited values back into
    * it.
    */
   Map remoteSettings;
   protected Z7App app;
   /**
    * Maps a key to Object[]{original old value, latest new value} for changes not yet sent to the
    * service.
    */
   private Map pendingChanges = new HashMap();
   /**
    * 0 selects the default settings both when loading and when applying locks; loading uses
    * account settings only for ids above 0.
    */
   protected int accountId;
   /**
    * Maps a key to the lock types currently holding that preference disabled.
    */
   private Hashtable forcedLocks = new Hashtable();
   private Account account;
   protected boolean launchedExternally = false;
   /**
    * Holds only one listener; it is cleared after the first result it receives.
    */
   private ActivityResultListener resultCallback;
   protected boolean appLockEnabled = false;

   /**
    * Called from onCreate before loading, so the preferences exist by the time bindPreferences
    * looks them up.
    */
   protected abstract void addPreferences();
   /**
    * Called at the end of each completed loadPreferences, after remoteSettings is set and
    * committed.
    */
   protected abstract void bindPreferences();
   /**
    * Called after every SharedPreferences change.
    */
   abstract void updateSummaries();
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      app = Z7App.getInstance();
      
      // Without an extra, the id is 0 and the default settings are used.
      accountId = getIntent().getIntExtra("account_id", 0);
      Bundle params = getIntent().getExtras();
      if ((params != null) && params.containsKey("account"))
      {
         this.account = (Account)params.get("account");
         this.launchedExternally = true;
         
         // A failed lookup finishes the activity before any preference is added or loaded.
         if (!resolveAccountId())
         {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
               Z7Logger.log(Level.SEVERE, "PreferenceBaseActivity", "account id not found for " + account);
            }
            finish();
            return;
         }
      }

      if (Z7Logger.isLoggable(Level.INFO))
      {
         Z7Logger.log(Level.INFO, "PreferenceBaseActivity","onCreate(),  from external? " + this.launchedExternally);
      }
      addPreferences();
      this.sharedPreferences = 
         PreferenceManager.getDefaultSharedPreferences(this);
      // accountId is also passed as the event value, so account screens with an id above 0 get the
      // signature defaults written.
      loadPreferences(accountId);
   }
   
   /**
    * Succeeds only when the user data exists and parses as an int; for example, "12" sets
    * accountId to 12, while "abc" is logged and leaves accountId unchanged.
    */
   private boolean resolveAccountId()
   {
      boolean found = false;
      
      // the internal account id is kept in the native account's user data
      String data = AccountManager.get(this).getUserData(account, 
         "account_internal_id");
      if (data != null)
      {
         try
         {
            accountId = Integer.parseInt(data);
            found = true;
         }
         catch (Exception ex)
         {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
               Z7Logger.logThrown(Level.SEVERE, "PreferenceBaseActivity", "Invalid account id in native account data: " + data, ex);
            }
         }
      }
      
      return found;
   }
   
   /**
    * Scans every AccountManager account for user data equal to accountId and caches the first
    * match; it returns null when none matches.
    */
   protected Account findAccount()
   {
      if (account == null)
      {
         AccountManager manager = AccountManager.get(this);
         for (Account candidate : manager.getAccounts())
         {
            try
            {
               String data = manager.getUserData(candidate, "account_internal_id");
               if (data != null && Integer.parseInt(data) == accountId)
               {
                  account = candidate;
                  break;
               }
            }
            catch (NumberFormatException ex)
            {
               // A candidate with non-numeric data is logged and skipped, and the scan goes on.
               if (Z7Logger.isLoggable(Level.WARNING))
               {
                  Z7Logger.logThrown(Level.WARNING, "PreferenceBaseActivity", "Invalid account id stored in native account", ex);
               }
            }
            catch (Exception ex)
            {
               // accounts whose data cannot be read are skipped
            }
         }
      }
      return account;
   }
   
   protected void onBeforeLoadPrefs()
   {
      
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      
      // Changes are heard only between resume and pause, so they are collected only while the
      // screen is in front.
      getPreferenceScreen().getSharedPreferences(
         ).registerOnSharedPreferenceChangeListener(this);
      if (appLockEnabled)
      {
         AppLock.enforceAppLock(this);
      }
   }


   @Override
   protected void onPause()
   {
      super.onPause();
      
      // All edits made during this visit go out in one call and are then cleared, so they are not
      // sent again on the next pause.
      if (!pendingChanges.isEmpty()) 
      {
         final ServiceClient sc = ServiceClient.getInstance(this);
         sc.onSettingsChanged(accountId, pendingChanges);
         pendingChanges.clear();
      }
      else
      {
         if (Z7Logger.isLoggable(Level.FINEST))
         {
            Z7Logger.log(Level.FINEST, "PreferenceBaseActivity","skipping settingsChanged for no changes to " + accountId);
         }
      }
      
      getPreferenceScreen().getSharedPreferences(
         ).unregisterOnSharedPreferenceChangeListener(this);
      if (appLockEnabled)
      {
         AppLock.resumeAppLock(this);
      }
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (appLockEnabled)
      {
         // Each key press is reported to AppLock before normal handling; touch and trackball
         // events below do the same.
         AppLock.recordUnlock(this);
      }
      return super.onKeyDown(keyCode, event);
   }
   
   @Override
   public boolean dispatchTouchEvent(MotionEvent motionEvent)
   {
      if (appLockEnabled)
      {
         AppLock.recordUnlock(this);
      }
      return super.dispatchTouchEvent(motionEvent);
   }
 
   @Override
   public boolean onTrackballEvent (MotionEvent event)
   {
      if (appLockEnabled)
      {
         AppLock.recordUnlock(this);
      }
      return super.onTrackballEvent(event);
   }
   
   /**
    * Keeps the first old value across repeated edits and drops the entry when a value returns to
    * its original. For example, false to true stores {false, true}; true back to false finds false
    * as the original, and nothing is stored. Callers pass coerced old values, which are never
    * null.
    */
   protected void recordChange(String key, Object oldValue, Object newValue)
   {
      Object[] values = (Object[])pendingChanges.get(key);
      if (values != null)
      {
         pendingChanges.remove(key);
         oldValue = values[0];
      }
      if (!oldValue.equals(newValue))
      {
         pendingChanges.put(key, new Object[]{oldValue, newValue});
      }
   }
   
   /**
    * Returns false when no settings are loaded yet or the key is missing.
    */
   protected boolean getBooleanPreference(String key)
   {
      Boolean result = null;
      if (remoteSettings == null)
      {
         result = false;
      }
      else
      {
         result = (Boolean)remoteSettings.get(key);
         result = (result!=null)?result:false;
      }
      return result;
   }
   
   public void setPreferenceEnabled(PreferenceScreen screen, String key, boolean value)
   {
      // A key with no preference on the screen is ignored.
      Preference preference = screen.findPreference(key);
      if (preference != null)
      {
         if (Z7Logger.isLoggable(Level.FINEST))
         {
            Z7Logger.log(Level.FINEST, "PreferenceBaseActivity","Toggling: " + key + "/" + preference + "/" + preference.isEnabled() + "->" + value);
         }
         preference.setEnabled(value);
      }
   }
   
   /**
    * A preference can be held by several lock types; the same type is not added twice, and each
    * call disables the preference.
    */
   public void lockPreference(PreferenceScreen screen, String key, PreferenceLockType lock)
   {
      if (!forcedLocks.containsKey(key))
      {
         forcedLocks.put(key, new Vector());
      }
      Vector locks = (Vector)forcedLocks.get(key);
      if (!locks.contains(lock))
      {
         locks.add(lock);
      }
      setPreferenceEnabled(screen, key, false);
   }
   
   /**
    * Removes every occurrence of this lock type, but re-enables the preference only when no other
    * type still holds it; a key with no locks is left alone.
    */
   public void unlockPreference(PreferenceScreen screen, String key, PreferenceLockType lock)
   {
      
      if (forcedLocks.containsKey(key))
      {
         Vector locks = (Vector)forcedLocks.get(key);
         while (locks.contains(lock))
         {
            locks.remove(lock);
         }
         if (locks.size() == 0)
         {          
            setPreferenceEnabled(screen, key, true);
            forcedLocks.remove(key);
         }
      }
   }
   
   /**
    * Checks each stored key against the settings flags: a set low bit locks the preference as
    * FORCED, and a clear bit removes the FORCED lock.
    */
   private void applyForcedLocks(PreferenceScreen screen)
   {
      if (screen != null)
      {
         Iterator<String> keys = screen.getPreferenceManager().getSharedPreferences().getAll().keySet().iterator();
            
         while (keys.hasNext())
         {
            String key = keys.next();
            int flags = (accountId==0)?
               UnsharedCommon.getDefaultPrefs().getFlags(key):
                  UnsharedCommon.getPrefsByIndex(accountId).getFlags(key);
            // flag bit 1 marks a forced setting
            if ((flags & 1) == 0)
            {
               unlockPreference(screen, key, PreferenceLockType.FORCED);
            }
            else
            {
               lockPreference(screen, key, PreferenceLockType.FORCED);
            }
         }
      }    
   }
   
   /**
    * Receives the delayed message that loadPreferences posts while the service is not connected.
    */
   public Handler handler = new PreferenceReloadHandler(this);
   
   public void loadPreferences(int whichEvent)
   {  
      if (!app.isServiceConnected())
      {
         if (Z7Logger.isLoggable(Level.FINE))
         {
            Z7Logger.log(Level.FINE, "PreferenceBaseActivity","waiting for service connection...");
         }
         // Nothing is loaded or bound in this call; it posts message 1002 to run after 300 ms.
         this.handler.sendEmptyMessageDelayed(1002, 300);
         return;
      }
      
      onBeforeLoadPrefs();
      
      if (this.accountId >0)
      {
         // Only ids above 0 use account settings; 0 and below use the default settings.
         remoteSettings = UnsharedCommon.getPrefsByIndex(accountId).getAll();
      }
      else
      {
         remoteSettings = UnsharedCommon.getDefaultPrefs().getAll();
      
      }
      if ((remoteSettings != null) && (remoteSettings.size() == 0))
      {
         if (Z7Logger.isLoggable(Level.WARNING))
         {
            Z7Logger.log(Level.WARNING,  "PreferenceBaseActivity", " Remote Prefs. Size 0 !");
         }
      }
      
      if (Z7Logger.isLoggable(Level.WARNING))
      {
         Z7Logger.log(Level.WARNING, "PreferenceBaseActivity", "----initPreferences(). remotePrefs=" +
                      remoteSettings.size());
      }
      
      SharedPreferences.Editor editor = this.sharedPreferences.edit();
      //Dump remote settings to shared preferences
      Iterator iterator = remoteSettings.entrySet().iterator();
      while(iterator.hasNext())
      {
         Map.Entry entry = (Map.Entry)iterator.next();
         if (Z7Logger.isLoggable(Level.FINEST))
         {
            Z7Logger.log(Level.FINEST, "PreferenceBaseActivity.Preference", "Found preference " + (String)(entry.getKey()) + 
                                       " with value " + entry.getValue());
         }
         
         String key = (String)entry.getKey();
         Object value = entry.getValue();
         // the key name decides the stored type; the value is coerced to it
         if(isBooleanKey(key))           
         {
            Boolean booleanValue = coerceBoolean(value);
            editor.putBoolean(key, booleanValue);
            if (Z7Logger.isLoggable(Level.FINEST))
            {
               Z7Logger.log(Level.FINEST, "PreferenceBaseActivity", "Key:" + key + " B:" +value);
            }
         }
         else if (isLongKey(key))
         {
             Long longValue = coerceLong(key, value);
             editor.putLong(key, longValue);
             if (Z7Logger.isLoggable(Level.FINEST))
             {
                 Z7Logger.log(Level.FINEST, "PreferenceBaseActivity", "Key:" + key + " L:" + value);
             }
         }
         else if(isIntegerKey(key))
         {
            Integer intValue = coerceInt(key, value);
            if (Z7Logger.isLoggable(Level.FINEST))
            {
               Z7Logger.log(Level.FINEST, "PreferenceBaseActivity", "Key's Flag: " + key + " = " + value);            
            }
            editor.putInt(key, intValue);           
         }     
         else
         {
            editor.putString(key, value.toString());
            if (Z7Logger.isLoggable(Level.FINEST))
            {
               Z7Logger.log(Level.FINEST, "PreferenceBaseActivity", "Key:" + key + " S:" + value);
            }
         }
      }      
      
      // fill in defaults for signature settings missing from the remote settings
      if(whichEvent > 0)
      {
         if(!remoteSettings.containsKey("checkbox_use_sig_rep_or_fwd"))
         {
            editor.putBoolean("checkbox_use_sig_rep_or_fwd", false);
            if (Z7Logger.isLoggable(Level.FINEST))
            {
               Z7Logger.log(Level.FINEST, "PreferenceBaseActivity", "Key:checkbox_use_sig_rep_or_fwd B:false");
            }
         }
      }
      
      if(whichEvent > 0)
      {
         if(!remoteSettings.containsKey("edittext_preference_user_sig"))
         {
            editor.putString("edittext_preference_user_sig", getResources().getString(R.string.settings_mail_signature));
            if (Z7Logger.isLoggable(Level.FINEST))
            {
               Z7Logger.log(Level.FINEST, "PreferenceBaseActivity", "Key:edittext_preference_user_sig was absent.");
            }
         }
      }
      
      // save into the default shared preferences
      editor.commit();
      
      // Locks are applied after binding, so a forced lock disables a preference even when
      // bindPreferences enabled it.
      bindPreferences();
      applyForcedLocks(getPreferenceScreen());
   }
   
   /**
    * null becomes 0, a Long is used as it is, and anything else is parsed from its text: "42"
    * gives 42, while "4x" is logged and gives 0.
    */
   private long coerceLong(String key, Object value)
   {
       long retVal = 0;
       if (value == null) {
           retVal = 0;
       } else if (value instanceof Long) {
           retVal = (Long)value;
       } else {
           try {
               retVal = Long.valueOf(value.toString());
           } catch (NumberFormatException e) {
               if (Z7Logger.isLoggable(Level.WARNING))
               {
                  Z7Logger.log(Level.WARNING, "PreferenceBaseActivity",
                          "Key " + key + " has invalid long value: " + value);
               }
           }
       }
       return retVal;
   }
   
   /**
    * null is false; a non-Boolean is true only when its text is "true" in any letter case, so "1"
    * gives false.
    */
   private boolean coerceBoolean(Object value)
   {
      return (value == null)?
         false:((value instanceof Boolean)?
            (Boolean)value:Boolean.valueOf(value.toString()));
   }

   /**
    * Same rules as coerceLong, but for int values: an Integer is used as it is, text is parsed,
    * and a parse failure is logged and gives 0.
    */
   private int coerceInt(String key, Object value)
   {
      int retVal = 0;
      if (value == null)
      {
         retVal = 0;
      }
      else if (value instanceof Integer) 
      {
         retVal = (Integer)value;
      }
      else
      {
         try
         {
            retVal = Integer.valueOf(value.toString());
         }
         catch (NumberFormatException ex)
         {
            if (Z7Logger.isLoggable(Level.WARNING))
            {
               Z7Logger.log(Level.WARNING, "PreferenceBaseActivity", "Key " + key + " has invalid int value: " + value);
            }
         }
      }
      return retVal;
   }

   
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      if (Z7Logger.isLoggable(Level.FINE))
      {
         Z7Logger.log(Level.FINE, "PreferenceBaseActivity", "onSharedPreferenceChanged :" + key);
      }
      
      // Before the first load, changes are neither recorded nor copied into the settings;
      // summaries are still updated.
      if(remoteSettings != null)
      {
         Object oldValue = remoteSettings.get(key);
         
         if(isBooleanKey(key))
         {
             // Boolean keys must belong to a CheckBoxPreference on this screen, which is kept in
             // sync with the stored value.
             Boolean newValue = sharedPreferences.getBoolean(key, false);
             ((CheckBoxPreference)findPreference(key)).setChecked(newValue);
             // The old value is coerced to the new value's type so equals compares like with like;
             // a stored string "true" against a new TRUE records no change.
             recordChange(key, coerceBoolean(oldValue), newValue);
             remoteSettings.put(key, newValue);
         }
         else if(isIntegerKey(key))
         {
            Integer newValue = sharedPreferences.getInt(key, 0);
            recordChange(key, coerceInt(key, oldValue), newValue);
            remoteSettings.put(key, newValue); 
         }
         else if (isLongKey(key))
         {
             Long newValue = sharedPreferences.getLong(key, 0);
             recordChange(key, coerceLong(key, oldValue), newValue);
             remoteSettings.put(key, newValue); 
         }
         else
         {
            String newValue = sharedPreferences.getString(key, "");
            // A missing old value counts as "", so a new empty string records no change.
            recordChange(key, toStringValue(oldValue), newValue);
            remoteSettings.put(key, newValue);                 
         }
      }
      updateSummaries();
   }
   
   private String toStringValue(Object obj)
   {
      return (obj == null)?
         "":
         ((obj instanceof String)?
            (String)obj:
            String.valueOf(obj));
   }

   private boolean isIntegerKey(String key)
   {
      return key.endsWith("_INTEGER");
   }
   
   private boolean isLongKey(String key)
   {
       return key.startsWith("long");
   }
   
   private boolean isBooleanKey(String key)
   {
      return (key.contains("checkbox") || (key.contains("_BOOLEAN")));
   }
   
   /**
    * A second call before a result arrives replaces the first listener.
    */
   @Override
   public void launchForResult(Intent intent, int request, ActivityResultListener listener)
   {
      this.resultCallback = listener;
      startActivityForResult(intent, request);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (Z7Logger.isLoggable(Level.FINE))
      {
         Z7Logger.log(Level.FINE, "PreferenceBaseActivity", "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
      }
      switch (requestCode)
      {
         // cancelling either of these requests sends the user to the home screen
         case 24052:
            case 24051:
            // For these two codes, only RESULT_CANCELED does anything; other non-OK codes are
            // ignored, and neither the callback nor the superclass sees these results.
            if (resultCode != Activity.RESULT_OK)
            {
               if (resultCode == Activity.RESULT_CANCELED)
               {
                  Intent intent = new Intent("android.intent.action.MAIN");
                  intent.addCategory("android.intent.category.HOME");
                  startActivity (intent);
                  finish();
               }
            }
            break;
         default:
            // The pending listener gets the result once and is then cleared before the default
            // handling runs.
            if (resultCallback != null)
            {
               resultCallback.onResult(resultCode, data);
               resultCallback = null;
            }
            super.onActivityResult(requestCode, resultCode, data);
      }
   }
}

package com.pelvitec.Z7.service.settings;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.SettingsContract;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.PersistenceException;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingLimits;
import com.pelvitec.settings.SettingValue;
import com.pelvitec.settings.SettingsHandler2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/** Abstract class to handle saving and restoring of settings. Use for
 * saving account settings to database and restore settings from database
 * to memory 
 */

public abstract class SettingsStorageHandler implements SettingsHandler2 
{
	/**
	 * Setting attributes flagged
	 */
	protected static final Setting SETTING_ATTRS_FLAGGED = new Setting((short) 256, 0, 12);

	/**
	 * Setting attributes not multiscriber and not limited
	 */
	protected static final Setting SETTING_ATTRS_PLAIN = new Setting((short) 0, 0, 12);
    
    /***
     * Setting attributes limited
     */
    public static final Setting SETTING_ATTRS_LIMITED = new Setting((short) 0, 0, 14);
	
	/**
	 * Setting attributes without flags and property
	 */
	protected static final Setting SETTING_ATTRS_NONE = new Setting((short) 0, 0, 0);
	
	/** 
	 * Account the settings belong to
	 */
	protected Account2 accountInfo;

	/** uses hastable for quick access */
	protected Hashtable values;
	/**
	 * Keyed by Setting; holds the SettingLimits registered or committed for each setting.
	 */
	protected Hashtable limits;
	private Vector listeners;
	
	
	/** settings set since the last commit; they are applied
	 * to the tables when commit is called
	 */
	private Vector pendingSettings;
	/**
	 * Used by writeTo, readFrom, persist and load to turn the whole handler into a blob and back.
	 */
	private final DataSerializer serializer;
	
	/**
	 * Construct settings storage handler
	 */
	protected SettingsStorageHandler(Account2 account, DataSerializer ser)
	{
	    serializer = ser;
		values = new Hashtable();
		limits = new Hashtable();
		accountInfo = account;
	}
	
	/**
	 * Return content id supported by the settings
	 */
	public abstract short getContentId();
	
	/**
	 * Settings that are neither SettingValue nor SettingLimits are ignored.
	 */
	protected void registerSetting(Setting setting)
	{
        // SettingValue is instance of Setting. 
		if (setting instanceof SettingValue)
		{
			values.put(setting,(SettingValue)setting);
		}
		else if (setting instanceof SettingLimits)
		{
			limits.put(setting,(SettingLimits)setting);
		}
	}
	
	/** 
	 * Callback to notify handlers
	 */
	protected void onSettingChanged(Setting newSetting, Setting oldSetting)
	{
		// Do nothing by default
	}

	/**
	 * Returns true if the provided setting matches the content id of this handler.
	 * There is currently no context handling, so only the content id is compared.
	 */
	
	protected boolean matchesType(Setting setting)
	{
		// A null setting never matches. A setting of another content is answered NONE, so that the
		// session goes on to its next handler (sessions hold the handlers of contents 0 and 256).
		return setting != null && getContentId() == setting.getContent();
	}
	
	/** 
     * @return id of the account if there is one associated
     * @return 0, if we do not belong to any account
     */
    public int getAccountId() 
    {
        // Handlers without an account use 0, which commit maps to the default preferences and
        // persist writes as account_id 0.
        if (accountInfo == null)
        {
            return 0;
        }
        
        return accountInfo.getAccountId();
    }
   
	@Override
	public Object[] getResults() 
	{
		// Only value settings are listed; limits are never part of the results.
		Enumeration elements = values.keys();
		
		Object[] results = new Object[0];
		int i=0;
		
		// fill from values; settings with a negative property are not returned
		Vector _results = new Vector();
		
		for (;elements.hasMoreElements();i++)
		{
			Setting setting = (Setting)elements.nextElement();
			if (setting.getProperty() >= 0)
			{
				//Fill this setting only if valid
				_results.addElement(setting);
			}
			// The array is rebuilt on every pass, so the last pass leaves it holding every kept
			// setting; with no values it stays empty.
			results = new Object[_results.size()];
			_results.copyInto(results);
		}
		return results;
	}

	
	@Override
	public synchronized ResultCode get(Setting setting, Object[] lower,
			Object[] upper) 
	{
		ResultCode result;
		
		if (matchesType(setting))
		{
			// Limits are read from the committed table only; pending limit changes are not visible
			// until commit.
			SettingLimits value = (SettingLimits)limits.get(setting);
			
			if (value != null)
			{
				lower[0] = value.getLower();
				upper[0] = value.getUpper();
				
				result = ResultCode.OK;
			}
			else
			{
				result = ResultCode.NOT_FOUND;
			}
		}
		else
		{
			result = ResultCode.NONE;
		}

		return result;
	}

	@Override
	public synchronized ResultCode set(Setting setting, Object lower,
			Object upper) 
	{
		ResultCode result;
		
		if (matchesType(setting))
		{
			Object[] l = new Object[1];
			Object[] u = new Object[1];
			get(setting, l, u);
			// l and u are the holder arrays, never null, and are compared with the raw arguments,
			// so this test is true in practice and a change is always queued.
			if( ((l != null) && !l.equals(lower)) || ((u != null) && !u.equals(upper)) )
			{
				if (pendingSettings == null)
				{
					pendingSettings = new Vector();
				}
				
				SettingLimits value = new SettingLimits(	setting.getContent(),
															setting.getContext(),
															setting.getProperty(),
															lower,
															upper);
				
				// queued until commit
				pendingSettings.addElement(value);
			}
			// else upper and lower not changed, do nothing
				
			result = ResultCode.OK;
		}
		else
		{
			result = ResultCode.NONE;
		}
		
		return result;
	}

	@Override
	public synchronized ResultCode getFlagged(Setting setting, Object[] value,
			short[] flags) 
	{
	    ResultCode result;
	    
		if (matchesType(setting))
		{
			SettingValue s = null;
			
			// Only committed values are seen; a value queued but not committed reads as missing.
			if (values.containsKey(setting))
			{
				s = (SettingValue)values.get(setting);
			}
			
			if (s != null)
			{
				value[0] = s.getValue();
				flags[0] = s.getFlags();
								
				result = ResultCode.OK;
			}
			else
			{
            	// A matching content id with no stored value is reported as WRONG_TYPE, not
            	// NOT_FOUND.
            	result = ResultCode.WRONG_TYPE;
			}
		}
		else
		{
        	result = ResultCode.NONE;
		}
		
		return result;
	}
	
	
	/**
	 * Sets the value and flags to a given setting
	 * Note that the values are not be commited before 
	 * commit has been called.
	 * (and have been checked and overridden if bounds exceeded)
	 */
	@Override
	public synchronized ResultCode setFlagged(Setting setting, Object value,
			short flags) 
	{
	    ResultCode result;
	    
		if (matchesType(setting))
		{
			if (Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(
								Level.INFO, "SDServiceSettingsStorageHandler", 
								"Setting value for setting " + setting + 
								" value='" + value + "' flags=0x" + Integer.toHexString(flags)
					);
			}

			
	        // Only bits 0x40 and 0x01 are kept; for example flags 0x1C3 store as 0x41.
	        short persistFlags = (short) (flags & 0x41); 
			// Only the persistent flags are stored with the value
            SettingValue newSetting = new SettingValue(	setting.getContent(),
                                                        setting.getContext(),
                                                        setting.getProperty(),
                                                        value, persistFlags);
		
			
			
			// By default, we return Z7_OK, unless we are overriding remotely set setting
			result = ResultCode.OK;
			
			// Get old setting (to check for overriden value and really changed value)
			Object[] oldValue = new Object[1];
			short[] oldFlags = new short[1];
			
			// The result is ignored; on failure the holders stay null and 0, so a new setting
			// counts as a change.
			getFlagged(setting, oldValue, oldFlags);
			
			// If the remote default is active, do not set local value
			if (((flags & 0x40) != 0) && 
					((oldFlags[0] & 0x40) != 0))
			{
				if (Z7Logger.isLoggable(Level.FINE))
					Z7Logger.log(Level.FINE, "SDServiceSettingsStorageHandler", "Default value overridden locally, remote value has default flag set");
	
				// When both the incoming and the stored value carry bit 0x40, the stored value
				// wins and nothing is queued.
				return ResultCode.DEFAULT_OVERRIDDEN;
			}
			
			// Check limits: if the received (overriden) value is not within limits, change the value to the closest limit
			//That way remote default can still be received even if it is outside the local limits
			SettingLimits limitValue = (SettingLimits)limits.get(setting);
			
			if (limitValue != null)
			{
				// Out-of-range values are clamped to the nearer limit rather than rejected; only
				// FAILED aborts.
				result = checkLimits(newSetting);
				
				if (result == ResultCode.TOO_HIGH)
				{
					if (Z7Logger.isLoggable(Level.FINEST))
						Z7Logger.log(Level.FINEST, "SDServiceSettingsStorageHandler", "New setting out of bounds, too high, applying high limit: "+limitValue.getUpper());
					newSetting.setValue(limitValue.getUpper());
				}
				else if (result == ResultCode.TOO_LOW)
				{
					if (Z7Logger.isLoggable(Level.FINEST)) 
						Z7Logger.log(Level.FINEST, "SDServiceSettingsStorageHandler", "New setting out of bounds, too low, applying low limit:"+limitValue.getLower());
					newSetting.setValue(limitValue.getLower());
				}

				else if (result == ResultCode.FAILED)
				{
					if (Z7Logger.isLoggable(Level.FINEST))
                    {
                        Z7Logger.log(Level.FINEST, "SDServiceSettingsStorageHandler", "Setting limit check failed");
                    }
					return result;
				}
			}
            // A value counts as changed if its value differs or its persisted flags differ.
            if ( (oldValue[0] != null && !oldValue[0].equals(newSetting.getValue())) || 
                    (oldValue[0] == null && newSetting != null && newSetting.getValue() != null) ||
                    (oldFlags[0] != persistFlags))
            {
                if (Z7Logger.isLoggable(Level.FINEST))
					Z7Logger.log(Level.FINEST, "SDServiceSettingsStorageHandler", "Applying new setting value");
				
                if (pendingSettings == null)
				{
					pendingSettings = new Vector();
				}
				
                pendingSettings.addElement(newSetting);
                // Queued values take effect only after commit.
                return ResultCode.OK;
            } else 
                if ( (oldValue[0] == null && (newSetting == null || newSetting.getValue() == null)) || 
                        (oldValue[0] == null && (newSetting != null)) ||
		                 (oldValue[0] != null && oldValue[0].equals(newSetting.getValue())))
                {
	                // Setting not changed
	                if (Z7Logger.isLoggable(Level.FINEST))
                    {
                        Z7Logger.log(Level.FINEST, "SDServiceSettingsStorageHandler", "New setting identical to old, returning Z7_OK");
                    }
                    
	                return ResultCode.OK;
                }
		}
		else
		{
        	result = ResultCode.NONE;
		}

		return result;
	}
	
	/** 
	 * NOTE: does not return Z7_OUT_OF_BOUNDS/TOO_LOW/TOO_HIGH
	 */
	@Override
	public synchronized ResultCode commit() 
	{
	    if (Z7Logger.isLoggable(Level.FINE))
        {
            Z7Logger.log(Level.FINE, "SDServiceSettingsStorageHandler", "Commiting pending settings, num pending:"+ (pendingSettings !=null ? pendingSettings.size() : 0) + " AccountID:" + getAccountId());	
        }
	    
	    PrefsEditor prefsEditor;
	    // Account 0 writes to the default preferences; other accounts use their own indexed
	    // preferences.
	    if (getAccountId() == 0)
	        prefsEditor = UnsharedCommon.getDefaultPrefs().edit();
	    else
	        prefsEditor = UnsharedCommon.getPrefsByIndex(getAccountId()).edit();
	    
		if (pendingSettings != null)
		{
			Enumeration e = pendingSettings.elements();
			Setting oldSetting = null;
            boolean prefsChanged = false;
            boolean settingsChanged = false;
			while (e.hasMoreElements())
			{
				// Changes are applied in queue order, so a later entry for the same setting
				// overwrites an earlier one.
				Setting newSetting = (Setting)e.nextElement();

				if (newSetting instanceof SettingValue)
				{
                    settingsChanged = true;
					// Read before the put so listeners get the previous entry, which is null for a
					// first value.
					oldSetting = (Setting)values.get(newSetting);
					
					values.put(newSetting,(SettingValue)newSetting);
					// save the setting in settingsmanager if there is a key for 
					// the setting in SettingsHelper
					
					if (SettingsHelper.getKeyForSetting(newSetting) != null)
					{
					    SettingsHelper.savePreference((SettingValue) newSetting, prefsEditor);
					    prefsChanged = true;
					}
				}
				else if (newSetting instanceof SettingLimits)
				{
                    settingsChanged = true;
					oldSetting = (Setting)limits.get(newSetting);
					limits.put(newSetting,(SettingLimits)newSetting);
				}
				else
				{
					continue;
				}
				onSettingChanged(newSetting,oldSetting);
				notifyListeners(newSetting,oldSetting);
			}
			
			// Cleared before the preferences and storage writes, so a failure there does not
			// replay the queue.
			pendingSettings = null;
			
			// Commit changed preferences to persistent storage
			if(prefsChanged)
			    prefsEditor.commit();
			
			// Commit to storage table
            if (settingsChanged) {
            	// One persist per commit writes the whole handler, not just the changed settings.
            	persist();
            }
		} // end if pendingsettings

		return ResultCode.OK;
	}
	
	/**
	 * Returns OK when the value is not numeric; a missing or non-numeric bound skips that side.
	 * Too high is checked last, so it wins if both apply.
	 */
	public ResultCode checkLimits(SettingValue value)
	{
		Object[] lower = new Object[1];
		Object[] upper = new Object[1];
		get(value, lower, upper);
		
		// No setting to check, in case everything ok
		if (value == null)
		{
			return ResultCode.OK;
		}
		
		ResultCode result = ResultCode.OK;
		long val = 0;
        
		try
		{
			val = toLong(value.getValue());
		}
		catch (IllegalArgumentException e)
		{
			return result;
            }
		try
            {
			long temp = toLong(lower[0]);
			if (val < temp)
			{
				result = ResultCode.TOO_LOW;
            	}
        	}
		catch (IllegalArgumentException e)
        	{
            	}
		try
		{
			long temp = toLong(upper[0]);
			
			if (val > temp)
			{
				result = ResultCode.TOO_HIGH;
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		
		return result;
	}

    /**
     * Strings convert to their length and Dates to epoch milliseconds; for example "abc" gives 3.
     */
    private static long toLong (Object arg) 
    {
        if (arg == null) throw new IllegalArgumentException ("Convertable argument null");
        long retval = 0;
        
        if (arg instanceof Integer)
        {
            retval = ((Integer)arg).longValue ();
        }
        else if (arg instanceof Short)
        {
            retval = ((Short)arg).shortValue ();
        }
        else if (arg instanceof Long)
        {
            retval = ((Long)arg).longValue ();
        }
        else if (arg instanceof Date)
        {
            retval = ((Date)arg).getTime();
        }
        else if (arg instanceof Byte)
        {
            retval = ((Byte)arg).byteValue ();
        }
        else  if (arg instanceof String)
        {
            retval = ((String)arg).length ();
        }
        else
        {
            throw new IllegalArgumentException ("Argument not expressable as number: " + arg);
        }
        
        return retval;
    }
    
    /**
     * Writes the setting values and limits to the stream
     */
    public ResultCode writeTo(DataOutputStream stream) 
    {
        ResultCode result;
        try 
        {
            // readFrom expects the same order: values first, then limits.
            serializer.writeObject(stream, values);
            serializer.writeObject(stream, limits);
            result = ResultCode.OK;
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            result = ResultCode.FAILED;
        } 
        catch (PersistenceException e) 
        {
            e.printStackTrace();
            result = ResultCode.FAILED;
        }
        
        return result;
    }
    
    public ResultCode readFrom(DataInputStream stream) 
    {
        ResultCode result;
        
        try 
        {
            Hashtable table = (Hashtable)serializer.readObject(stream);
            Enumeration keys = table.keys();
            
            while (keys.hasMoreElements()) 
            {
                Setting s = (Setting)keys.nextElement();
                // Read entries are added on top of the existing tables; entries already present
                // and not in the stream are kept.
                values.put(s,(SettingValue)table.get(s));
            }
            
            table = (Hashtable)serializer.readObject(stream);
            keys = table.keys();
            
            while (keys.hasMoreElements()) 
            {
                Setting s = (Setting)keys.nextElement();
                limits.put(s,(SettingLimits) table.get(s));
            }
            
            result = ResultCode.OK;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            result = ResultCode.FAILED;
        }
        
        return result;
    }
    
	/**
	* have to watch for exceptions in these callbacks because if the event handling is modified
	* isolation between the callbacks will be lost
	*/
	private void notifyListeners(Setting setting, Setting oldValue)
	{
		// One try covers the whole loop, so an exception in one listener stops the listeners after
		// it.
		try
		{
			if (listeners != null)
			{
				Enumeration e = listeners.elements();
				
				while (e.hasMoreElements())
				{
					SettingsListener listener = (SettingsListener)e.nextElement();
					listener.onSettingChanged(setting, oldValue);
				}
			}
		}
		catch (Exception e)
		{
    		if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.logThrown(Level.SEVERE, "SDServiceSettingsStorageHandler", "NotifyListeners", e);
        }
	}
	
	protected void persist()
	{
		// One row per account and content id, with type 4; property is always written as 0, which
		// load's query relies on.
		String where = "account_id=" + getAccountId() + 
		" AND " + 
		"content_id=" + getContentId() + 
		" AND " + 
		"type=" + 4;
		
		if (Z7Logger.isLoggable(Level.FINE))
		{
			Z7Logger.log(Level.FINE, "SDServiceSettingsStorageHandler", "persist storage handler, where:" + where);
		}
        
        ContentValues settingValues = new ContentValues();

        settingValues.put("account_id", getAccountId());
        settingValues.put("content_id", getContentId());
        settingValues.put("property", 0); // not used
        settingValues.put("type", 4);
        try
        {
            // If serialization fails, "value" is left out and the row is still updated or inserted
            // without it.
            settingValues.put("value", serializer.serialize(this));
        }
        catch (IOException e)
        {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.logThrown(Level.SEVERE, "SDServiceSettingsStorageHandler", "persist", e);
            }
        }
        catch (PersistenceException p)
        {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.logThrown(Level.SEVERE, "SDServiceSettingsStorageHandler", "persist", p);
            }
        }
      
        // Update first and insert only when no row matched, so repeated persists keep a single
        // row.
        if (Z7App.getInstance().getContentResolver().update(SettingsContract.CONTENT_URI, settingValues, where, null) == 0) {
            Z7App.getInstance().getContentResolver().insert(SettingsContract.CONTENT_URI, settingValues);
        }
	}
	
	public static SettingsStorageHandler load(DataSerializer serializer, int accountId, int contentId)
	{
		Cursor c = null;
		SettingsStorageHandler result = null;
		
		c = queryRows(accountId, contentId, 0, null);
		
		if (c != null)
		{
			try
			{
				// More than one matching row is treated as corrupt storage and throws.
				if (c.getCount() > 1) throw new IllegalStateException ("check your settings. more than one line found.");
				
				if (c.getCount() == 1)
				{
					try
					{
					    c.moveToFirst();
						// Column 0 is the only projected column, "value". A deserialization
						// failure returns null.
						result = (SettingsStorageHandler)serializer.deserialize(c.getBlob(0));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			finally
			{
				// Closed on every path, including the IllegalStateException above.
				c.close();
			}
		}
		
		return result;
	}
	
	protected static Cursor queryRows(int accountId, int contentId, int setting, String filter) {
        
        StringBuilder builder = new StringBuilder();

        builder.append
            ("account_id").append("=").append(accountId).append(" AND ").
            append("content_id").append("=").append(contentId).append(" AND ").
            append("property").append("=").append(setting).append(" AND ").
            append("type").append("=").append(4);
        
        // An empty filter is treated like null.
        if (filter != null && filter.length() != 0) {
        	builder.append(" AND ").append(filter);
        }
        
        Cursor c = Z7App.getInstance().getContentResolver().query(SettingsContract.CONTENT_URI, 
        		new String[] { "value" }, 
        		builder.toString(), 
        		null, null);
           
        return c;
    }
}

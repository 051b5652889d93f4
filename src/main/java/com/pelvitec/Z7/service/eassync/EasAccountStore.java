/*
 * Keeps one account's EAS state in a preference file chosen by account index: status, policy,
 * truncation, protocol version and feedback counters. Helper stores for key mapping, sync keys,
 * meeting requests and folders are built lazily on their own preference files named with the
 * account id. clearAccount wipes those files and drops the cached objects, so the getters rebuild
 * them on next use. Every write method commits its edit before returning.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.keys.KeyStore;
import com.pelvitec.Z7.service.eas.keys.LocalKeyMapper;
import com.pelvitec.Z7.service.eas.keys.PreferenceKeyStore;
import com.pelvitec.Z7.service.eas.store.EventStore;
import com.pelvitec.Z7.service.eas.store.impl.EventStoreImpl;
import com.pelvitec.Z7.service.eas.sync.FolderCache;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.policy.PasswordPolicy;
import com.pelvitec.policy.PolicyHolder;

import java.util.Map;
import java.util.Set;

public class EasAccountStore {
	private int accountId;
	private EasAccount account;
	private Prefs prefs;
	private KeyMapper keyStore;
	private KeyStore syncKeyMap;
	private EventStore meetingRequests;
	private FolderCache folders;
	
    public EasAccountStore(EasAccount account) {
    	this.account = account;
    	this.accountId = account.getAccountId();
        this.prefs = UnsharedCommon.getPrefsByIndex(accountId);
    }

    /**
     * Builds the helper stores at once, so callers that come together share one of each (their
     * lazy getters are not locked).
     */
    public void init2() {
        getKeyStore();
        getSyncKeyMap();
        getMeetingRequests();
        getFolders();
    }

    public void markOriginalMessageNotEditable() {
    	prefs.edit().putBoolean("is_original_message_not_editable", true).commit();
    }

    public boolean isActive() {
        // Status 0, the default when nothing is stored, is inactive; 1 or more is active.
        return getAccountStatus() >= 1;
    }
    
    public int getAccountStatus() {
    	return prefs.getInt("eas_account_status", 0);
    }
    
    public void setAccountStatus(int newStatus) {
    	prefs.edit().putInt("eas_account_status", newStatus).commit();
    }
    
    /**
     * Brings the options file in line with the map. Changed or new entries are written, and keys
     * still left in the stored map are removed. Example: stored {a=1, b=2}, options {a=1, c=3}
     * writes c, removes b and leaves a. Null options removes every stored key.
     */
    public void setOptions(Map options) {
    	Prefs prefs = Prefs.open("EasOptions-"+accountId);
		Map map = prefs.getAll();
		PrefsEditor edit = prefs.edit();
		if(options != null) {
			// Keys and values are cast to String, so any other type throws ClassCastException.
			for(Map.Entry entry : (Set<Map.Entry>)options.entrySet()) {
				String cachedValue = (String) map.remove(entry.getKey());
				if(cachedValue == null || !cachedValue.equals(entry.getValue())) {
					edit.putString((String)entry.getKey(), (String)entry.getValue());
				}
			}
		}
		for(String key : (Set<String>)map.keySet()) {
			edit.remove(key);
		}
		edit.commit();    	
    }
    
    public void setPolicy(PolicyHolder ph) {
    	// Update all the policy dependent settings
    	PrefsEditor editor = prefs.edit();
    	// A null holder removes the key and all five policy values, so getPolicy returns null
    	// afterwards.
    	if (ph == null) {
    		editor.remove("eas_policy_key");
    		editor.remove("EasPolicy-MPF");
    		editor.remove("EasPolicy-MPL");
    		editor.remove("EasPolicy-MSLT");
    		editor.remove("EasPolicy-PM");
    		editor.remove("EasPolicy-RW");
    	}
    	else {
	    	editor.putString("eas_policy_key", ph.getPolicyId());
	    	PasswordPolicy pp = ph.getPolicy();
	    	// With no password policy only the key is rewritten; earlier EasPolicy values stay and
	    	// getPolicy reads them back.
	    	if (pp != null) {
	        	editor.putInt("EasPolicy-MPF", pp.getMaxPasswordFails());
	        	editor.putInt("EasPolicy-MPL", pp.getMinPasswordLength());
	        	editor.putInt("EasPolicy-MSLT", pp.getMaxScreenLockTime());
	        	editor.putInt("EasPolicy-PM", pp.getPasswordMode());
	        	editor.putBoolean("EasPolicy-RW", pp.isRequireRemoteWipe());
	    	}
    	}
    	editor.commit();
    }
    
    public PolicyHolder getPolicy() {
		PolicyHolder ph = null;
		// A holder is built only when a policy key is stored; missing values use the defaults
		// below. The constructor takes length, mode, fails, lock time and wipe, not the order they
		// are read in.
		if (prefs.contains("eas_policy_key")) {
			ph = new PolicyHolder();
			ph.setPolicyId(prefs.getString("eas_policy_key","0"));
			int mpf = prefs.getInt("EasPolicy-MPF", 1);
			int mpl = prefs.getInt("EasPolicy-MPL", 3);
			int mslt = prefs.getInt("EasPolicy-MSLT", 100);
			int pm = prefs.getInt("EasPolicy-PM", 0);
			boolean rw = prefs.getBoolean("EasPolicy-RW", false);
			PasswordPolicy pp = new PasswordPolicy(mpl, pm, mpf, mslt, rw);
			ph.setPolicy(pp);
		}
		return ph;
    }
    
    public SyncProperties getTruncation() {
    	String size = prefs.getString("pref_trunc_size", "10");
    	int kb = 0;
    	try {
    		kb = Integer.valueOf(size);
    	} catch (NumberFormatException nfe) {
    		// Unparsable value leaves 0
    	}
    	// The size is stored as text in kilobytes: the default "10" gives 10 * 1024 = 10240 bytes.
    	int truncationSize = kb * 1024;
    	
    	String days = prefs.getString("pref_truc_time", "7");
    	int period = 0;
    	try {
    		period= Integer.valueOf(days);
    	} catch (NumberFormatException nfe) {
    		// Unparsable value leaves 0
    	}

     	// Period goes first, then the size in bytes.
     	SyncProperties params = new SyncProperties(period, truncationSize);
    	return params;
     }
    
	
	public KeyMapper getKeyStore() {
		if (keyStore == null) {
			keyStore = new LocalKeyMapper(accountId);
		}
		return keyStore;
	}
	
	public KeyStore getSyncKeyMap() {
		if (syncKeyMap == null) {
			syncKeyMap = new PreferenceKeyStore(openPreferences("EasSyncKeyMap-"+accountId));
		}
		return syncKeyMap;
	}

	public EventStore getMeetingRequests() {
		if (meetingRequests == null) {
			meetingRequests = new EventStoreImpl(openPreferences("EasMeetingRequests-"+accountId));
		}
		return meetingRequests;
	}

	private Prefs openPreferences(String name) {
		return Prefs.open(name);
	}
	
	public FolderCache getFolders() {
		if (folders == null) {
			// Built on getKeyStore, so creating the folder cache also creates the key mapper.
			folders = new FolderCache(openPreferences("EasFolders-"+accountId), getKeyStore(), account);
		}
		return folders;
	}
	
	/**
	 * Preference files are cleared first, in-memory maps second. The getters used there create the
	 * objects if none are cached. Meeting requests and folders are only dropped, not cleared in
	 * memory.
	 */
	public void clearAccount() {
		// Clear accounts stored data:
		prefs.edit().clear().commit();
		openPreferences("EasOptions-"+accountId).edit().clear().commit();
		openPreferences("EasKeyMap-"+accountId).edit().clear().commit();
		openPreferences("EasSyncKeyMap-"+accountId).edit().clear().commit();
		openPreferences("EasFolders-"+accountId).edit().clear().commit();
		openPreferences("EasMeetingRequests-"+accountId).edit().clear().commit();

    	// clear memory caches:
		getKeyStore().clear();
    	getSyncKeyMap().reset();

    	// just get rid of the object references now and they
    	// will be recreated as needed on next use:
		this.keyStore = null;
		this.syncKeyMap = null;
		this.meetingRequests = null;
		this.folders = null;
	}

	public void incrementGuiFeedbackCounter(byte offsetType) {
		// The byte is widened to int for the key: offset 1 gives "EasGuiFeedbackCounter-1", and a
		// negative byte gives a key such as "EasGuiFeedbackCounter--1".
		String key = "EasGuiFeedbackCounter-" + (int) offsetType;
		// A missing counter reads as 0, so the first call stores 1.
		int value = prefs.getInt(key, 0) + 1; 
		prefs.edit().putInt(key, value).commit();
	}
	
	public int getGuiFeedbackCounter(byte offsetType) {
		String key = "EasGuiFeedbackCounter-"+(int) offsetType;
		return prefs.getInt(key, 0);
	}
	
	public void clearGuiFeedbackCounters() {
		PrefsEditor ed = prefs.edit();
		// Only offsets 1 and 2 are reset; counters for other offsets stay.
		ed.remove("EasGuiFeedbackCounter-1");
		ed.remove("EasGuiFeedbackCounter-2");
		ed.commit();
	}

	public void setProtocolVersion(String version) {
		prefs.edit().putString("EasProtocolVersion", version).commit();
	}

	public String getProtocolVersion() {
		// Returns "12.0" until a version is stored.
		return prefs.getString("EasProtocolVersion", "12.0");
	}
	
    
}

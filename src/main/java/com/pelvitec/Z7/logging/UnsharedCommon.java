/*
 * Static helpers that read app state through the Z7App singleton. Strings are looked up by
 * building a field name and reading it by reflection from StringResourceIds, with a default when
 * the name is missing. Account ids, names and scopes come from the accounts content provider, and
 * upgrade state lives in the default preferences, which are cleared by comparing dotted version
 * numbers. Other helpers build attachment and upgrade file paths, map provider names to icons, and
 * check roaming, battery, ringer mode and whether the service is running.
 */
package com.pelvitec.Z7.logging;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.resources.StringResourceIds;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.provider.AccountContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class UnsharedCommon {

private static final String TAG = "UnsharedCommon";

	private UnsharedCommon() {
	}

	/**
	 * Set only through setUpgradeFrom; static, so every caller in the process sees the same value.
	 */
	public static int upgradeFrom;
	
	static public void setUpgradeFrom(int version) {
		upgradeFrom = version;
		// The persisted "upgrade_from" key is removed and committed, so after this call the
		// version survives only in the static field for the life of the process.
		PrefsEditor e = getSharedPrefs().edit();
		e.remove("upgrade_from");
		e.commit();
	}

	/**
	 * Switches Z7Logger to log to the service.
	 */
	static public void initLogger() {
		Z7Logger.switchToService();
	}

	static public String getResourceString(String key) {
		// The empty prefix adds nothing, so "a.b" is looked up as "a_b"; a missing name yields
		// null, because getPrefixedString passes null as the default.
		return getPrefixedString(key.replace('.', '_')/*take _ as separator instead of .*/, "");
	}

	static public String getStringOrDefault(String key, String prefix, int defaultResourceId) {
		// Null comes back both when the name is missing and when the lookup fails, so either case
		// falls through to the resource id, whose lookup is not guarded here.
		String prefixed = getPrefixedString(key, prefix);
		if (prefixed == null) {
			prefixed = getStringRes(defaultResourceId);
		}
		return prefixed;
	}
	
	static public String getPrefixedString(String key, String prefix) {
		// Only the key has its dots replaced, not the prefix: key "x.y" with prefix "p" gives
		// "p_x_y", and a null or empty prefix gives "x_y".
		String preFixedKey = CommonUtils.isNullOrEmpty(prefix) ? "" : prefix + "_";
		preFixedKey += key.replace('.', '_');
		return getStringByName(preFixedKey, null);
	}

	static public String getErrorTitle(int error) {
		// Error 42 is looked up as "err_42_title"; an unknown code yields "", not null.
		return getStringByName("err_" + error + "_title", "");
	}

	static public String getErrorText(int error) {
		return getStringByName("err_" + error + "_text", "");
	}

	private static String getStringByName(String key, String def) {
		try {
			// The name is turned into an int id by reading a public static field of
			// StringResourceIds, and that id is then resolved through the app resources.
			return Z7App.getInstance().getResources().getString(getResourceId(key));
		} catch (NoSuchFieldException e) {
			// Key not found, ok to ignore
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "Could not find key " + key + " from resources");
			}
		} catch (Exception e) {
			// Fetching string failed for some other reason
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, TAG, "Error while fetching string " + key + " from resources", e);
			}
		}
		return def;
	}

	private static int getResourceId(String key) throws IllegalAccessException, NoSuchFieldException {
		return getStaticIntField(key, StringResourceIds.class);
	}

	private static int getStaticIntField(String key, Class clas) throws IllegalAccessException, NoSuchFieldException {
		// getField sees only public fields, and getInt(null) works only on a static int field;
		// other fields throw, and getStringByName catches that as a general failure.
		return clas.getField(key).getInt(null);
	}

	static public void setLogLevel(int level) {
		Z7Logger.setLogLevel(level);
	}

	static public String getStringRes(int id) {
		return Z7App.getInstance().getResources().getString(id);
	}

	static public int getIntegerRes(int id) {
		return Z7App.getInstance().getResources().getInteger(id);
	}

	static public Prefs getDefaultPrefs() {
		return Prefs.getDefault();
	}

	static public Prefs getPrefsByIndex(int index) {
		return Prefs.getByIndex(index);
	}

	public static Prefs getSharedPrefs() {
		return Prefs.getShared();
	}

	private static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) Z7App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are scanned for the exact service component, so a
		// match beyond that count is reported as false.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
		ComponentName w7 = new ComponentName("com.pelvitec.Z7", "com.pelvitec.Z7.service.Z7Service");
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i).service.equals(w7)) {
				return true;
			}
		}
		return false;
	}

    /**
     * See if we have any active (non-deleted) accounts set up at all.
     * 
     * @param context
     *            where to grab the content resolver
     * 
     * @return true if at least one account exists, otherwise false
     */

    public static boolean hasAccounts(final Context context) {

    	boolean hasAccount = false;

		final String[] projection = {"_id"};
		// Rows whose status is 5 are excluded; a null cursor leaves the result false, and the
		// cursor is closed in finally even if getCount throws.
		final String selection = "status!=5";
		final Cursor cursor = context.getContentResolver().query(AccountContract.accountsUri, projection, selection, null, null);
		if (cursor != null) {
			try {
                hasAccount = cursor.getCount() > 0;
            }
            finally {
                cursor.close();
            }
        }
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "hasAccount=" + hasAccount);
		}
		return hasAccount;
	}

    /**
     * Returns the account id of the primary account, or -1 if there is none.
     */
	public static int getPrimaryAccountId() {
    	// Returns the account_id of the first row with scope 7, or -1.
    	return queryAccountIdByScope((short) 7);
    }

	public static int getSecondaryAccountId() {
		return queryAccountIdByScope((short) 6);
	}
	
    private static int queryAccountIdByScope(short scope) {
        int accountId = -1;
        Cursor c = null;
        try {
            c = Z7App.getInstance().getContentResolver().query(AccountContract.accountsUri,
            		new String[]{"account_id"},
                    "scope = " + (int) scope, null, null);
            // The early return of -1 for a null or empty cursor still passes through finally,
            // which closes the cursor when it is not null.
            if (c == null || !(c.getCount() > 0)) {
                return accountId;
            }
            c.moveToFirst();
            // With several matching rows, only the first one's id is returned.
            accountId = c.getInt(0);
        } finally {
        	if (c != null)
        		c.close();
        }
        return accountId;
    }

	
	
	/**
	 * Returns the upgrade file "Z7.apk" from the files directory of the
	 * com.pelvitec.Z7 package.
	 */
	public static final File getUpgradeFile() throws FileNotFoundException {
		// Passing null means no flag array is written.
		return resolveUpgradeFile(null);
	}

	/**
	 * Resolves the upgrade file "Z7.apk" in the files directory of the
	 * com.pelvitec.Z7 package, entering that package's context when called
	 * from another package.<br>
	 * If isUpgrade is not null, isUpgrade[0] is set to true.
	 * 
	 * @param isUpgrade boolean array of length one or null 
	 * @return upgrade file object (use File.exists() to verify)
	 * @throws FileNotFoundException if the com.pelvitec.Z7 package is not found
	 */
	public static final File resolveUpgradeFile(boolean[] isUpgrade) throws FileNotFoundException {
		
		if (null != isUpgrade) {
			// The flag is set before any lookup, so it is true even when the method ends by
			// throwing; the array needs at least one element.
			isUpgrade[0] = true;
		}
		// When running inside com.pelvitec.Z7 itself, its own files directory is used. The package
		// name comparison ignores case.
		if (Z7App.getInstance().getPackageName().equalsIgnoreCase("com.pelvitec.Z7")) {
			// getFileStreamPath only builds the path; whether the file exists is left to the
			// caller.
			return Z7App.getInstance().getFileStreamPath("Z7.apk");
		}
		else {
			try {
				// Resolve the file name by entering service context
				Context serviceContext = Z7App.getInstance().createPackageContext("com.pelvitec.Z7", 0);
				return serviceContext.getFileStreamPath("Z7.apk");
			}
			catch (PackageManager.NameNotFoundException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, TAG, "No package com.pelvitec.Z7 found", e);
				}
			}
		}
		
		// Reached only after the package lookup failed and was logged.
		throw new FileNotFoundException("Couldn't find upgrade file from service context"); 
	}
	
	
		
	/**
	 * This method creates path and filename for mime attachment file.
	 * 
	 * @param imapAccountId (id set in hub)
	 * @param imapFolderId (id set in hub)
	 * @param filename (attachment file name)
	 * @param ckey file name used directly instead of the attachments path, if not null
	 * @return file presenting full path
	 */
	public static final File getAttachmentFile(int imapAccountId, int imapFolderId, 
			String filename, String ckey) {
		// attachments/<imapaccountid>/<imapfolderid>/.filename
		String internalFileName = "attachments" +
				File.separator + 
				imapAccountId +
				File.separator + 
				imapFolderId;
		
		if (null != filename) {
			// Angle brackets are stripped, so "<a.pdf>" becomes "a.pdf"; with a null filename the
			// path ends at the folder directory.
			internalFileName += File.separator + filename.replace("<", "").replace(">", "");
		}
		File file = null;
		// Getting internal storage
		if (null == ckey) {
			// An empty name makes getFileStreamPath return the files directory itself.
			File filesDir = Z7App.getInstance().getFileStreamPath("");
			file = new File(filesDir, internalFileName);
			if (null != filename) {
				File folderDir = new File(filesDir, "attachments" +
						File.separator +
						imapAccountId +
						File.separator +
						imapFolderId);
				// A name that climbs out of the folder is rejected: with account 1, folder 2 and
				// filename "../x", the canonical path is attachments/1/x, which lies outside
				// attachments/1/2, so this throws.
				if (!isWithinDirectory(folderDir, file)) {
					throw new IllegalArgumentException("Attachment file name " + filename
							+ " resolves outside of the attachment folder");
				}
			}
		}
		else {
			// A non-null ckey ignores the ids and filename, so no containment check is made.
			file = Z7App.getInstance().getFileStreamPath(ckey);
		}
		return file;
	}
	
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as ".../22" from matching ".../2"; an
			// IOException counts as outside, so the caller throws.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This method creates path for mime attachment directory.<br>
	 * It is caller's responsibility to do [attachmentFile].exists() check
	 * 
	 * @param imapAccountId
	 * @return file presenting full path
	 */
	public static final File getAttachmentDirectory(int imapAccountId) {
		// attachments/<imapaccountid>/
		String fileName = "attachments" +
				File.separator + 
				imapAccountId;
		return new File(Z7App.getInstance().getFileStreamPath(""), fileName);
	}
	
	public static int getProviderIcon(String providerName, int size) {

		int iconId;
		if (providerName != null) {
			// Prefixes are tested in order and the first match wins; size 5 picks the large icon
			// for gmail, yahoo, aol and msn, while icq and facebook always use the large one. For
			// example, "Hotmail" with size 3 gives msn.
			providerName = providerName.toLowerCase();
			if (providerName.startsWith("work") || providerName.startsWith("owa"))
				iconId = R.drawable.work;
			else if (providerName.startsWith("aim"))
				iconId = R.drawable.aim;
			else if (providerName.startsWith("gmail") || providerName.startsWith("googlemail"))
				iconId = size == 5 ? R.drawable.gtalk_big : R.drawable.gmail;
			else if (providerName.startsWith("yahoo"))
				iconId = size == 5 ? R.drawable.yahoo_big : R.drawable.yahoo;
			else if (providerName.startsWith("aol"))
				iconId = size == 5 ? R.drawable.aol_big : R.drawable.aol;
			else if (providerName.startsWith("msn") || providerName.startsWith("hotmail"))
				iconId = size == 5 ? R.drawable.msn_big : R.drawable.msn;
			else if (providerName.startsWith("icq"))
				iconId = R.drawable.icq_big;
			else if ((providerName.startsWith("brand") || providerName.startsWith("home")))
				iconId = R.drawable.brand;
			else if (providerName.startsWith("add"))
				iconId = R.drawable.add_account;
			else if (providerName.startsWith("search"))
				iconId = R.drawable.search;
			else if (providerName.startsWith("imapisp1"))
				iconId = R.drawable.terra;
			else if (providerName.startsWith("imapisp2"))
				iconId = R.drawable.tnet;
			else if (providerName.startsWith("orange"))
				iconId = R.drawable.orange;
			else if (providerName.startsWith("wanadoofr"))
				iconId = R.drawable.wanadoofr;
			else if (providerName.startsWith("mymetromail"))
				iconId = R.drawable.mymetromail;
			else if (providerName.startsWith("uol"))
				iconId = R.drawable.uol;
			else if (providerName.startsWith("claro") || providerName.startsWith("porta"))
				iconId = R.drawable.claro;
			else if (providerName.startsWith("comcel") || providerName.startsWith("telcel"))
				iconId = R.drawable.comcel;
			else if (providerName.startsWith("verizon"))
				iconId = R.drawable.verizon;
			else if (providerName.startsWith("facebook"))
				iconId = R.drawable.facebook_big;
			else if (Z7App.getInstance().getResources() != null &&
					providerName.equalsIgnoreCase(Z7App.getInstance().getResources().getString(R.string.general_more_choices_text)))
				iconId = R.drawable.boxes;
			else if (Z7App.getInstance().getResources() != null &&
					providerName.equalsIgnoreCase(Z7App.getInstance().getResources().getString(R.string.more_im_providers)))
				iconId = R.drawable.boxes;
			else
				iconId = R.drawable.generic_isp;
		}
		else
			iconId = R.drawable.generic_isp;
		return iconId;
	}

    /**
     * Check whether current network settings are in the roaming state.
     * @return true if roaming is detected
     */
    public static final boolean isRoaming() {
        
        boolean roaming = false;
        ConnectivityManager cm = (ConnectivityManager) Z7App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means not roaming, and only mobile or WiMAX networks can count as
        // roaming, so Wi-Fi always gives false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            roaming = isMobileNetwork(ni) && ni.isRoaming();
        }
        return roaming;
    }

    public static final boolean isBatteryLow() {
        
        boolean batteryLow = false;
        
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; when none exists, the battery is not reported low.
        Intent batteryStatus = Z7App.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            // Despite its name, plugged holds the battery status value, which is compared with
            // BATTERY_STATUS_CHARGING below.
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int realLevel;
            if (scale > 0) {
                // Integer percentage: level 7 on scale 50 gives 14, which counts as low.
                realLevel = (level * 100) / scale;
            }
            else {
                // Without a positive scale, the raw level is treated as a percentage.
                realLevel = level * 1;
            }
            
            // Any status other than charging, including full or a missing extra (0), counts as not
            // charging.
            if (realLevel < 15  && plugged != BatteryManager.BATTERY_STATUS_CHARGING) {
                batteryLow = true;
            }
        }
        
        return batteryLow;
    }
    
    private static boolean isMobileNetwork(NetworkInfo ni) {
        switch(ni.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_WIMAX:
            return true;
        default:
            return false;
        }
    }
    
    public static boolean isPushEnabled() {
		// Any non-zero value of the integer resource enables push.
		return getIntegerRes(R.integer.push_android_enable_trigger) != 0;
    }
    
    public static boolean shouldWarnMissingGoogleAccount() {
    	// A zero flag disables the warning; otherwise it is given only when no "com.google"
    	// accounts exist.
    	if (getIntegerRes(R.integer.warn_about_missing_google_account) == 0)
    		return false;
		int accountCount = AccountManager.get(Z7App.getInstance()).getAccountsByType("com.google").length;
		return accountCount == 0;
    }

    /**
     * Returns the local address of the client or empty string
     */
    public static String getLocalAddress() {
    	return getDefaultPrefs().getString("local_address", "");
    }

    /**
     * Returns the account name, or an empty string whenever the
     * account is not found.
     *  
     * @param accountId account id
     * @return the account name or an empty string
     */
    public static String getAccountName(final int accountId) {
    	
    	// Returns column 0, name_id, of the first matching row; a null cursor or no row leaves "".
    	String accountName = "";

		final String[] projection = {"name_id", "scope"};
		final String selection = "account_id=" + accountId;
		final Cursor cursor = Z7App.getInstance().getContentResolver().query(AccountContract.accountsUri, projection, selection, null, null);
		if (cursor != null) {
			try {
                if (cursor.moveToFirst()) {
                	accountName = cursor.getString(0);
                }
            }
            finally {
                cursor.close();
            }
        }
		
		return accountName;
    }

    public static int getAccountScope(final int accountId) {
    	
    	// Default scope when the account is not found
    	int accountScope = 2;

		final String[] projection = {"scope"};
		final String selection = "account_id=" + accountId;
		
		final Cursor cursor = Z7App.getInstance().getContentResolver().query(AccountContract.accountsUri, projection, selection, null, null);
		if (cursor != null) {
			try {
                if (cursor.moveToFirst()) {
                	accountScope = cursor.getInt(0);
                }
            }
            finally {
                cursor.close();
            }
        }
		
		// Returns 2 when the cursor is null or no row matches.
		return accountScope;
    }
    
    /**
     * Clears upgrade shared preferences if the active upgrade version
     * equals the binary version.
     */
    public static void clearUpgradePrefs() {
        String binVer = null;
        String latestVer = null;
        String activeVer = null;
        
        final Prefs prefs = getDefaultPrefs(); 
        binVer = getStringRes(R.string.general_binary_version);
        latestVer = prefs.getString("latest_upgrade_version", "");
        activeVer = prefs.getString("active_upgrade_version", "");

        Log.i(TAG, "clearUpgradePrefs binVer: " + binVer +
        		", LATEST Upgd: " + latestVer +
        		", ACTIVE Upgd: " + activeVer);
        
        // An active "3.1 [42]" becomes "3.1.42" and matches a binary version of "3.1.42". An empty
        // active version compares as all zeros and so does not match a non-zero binary version.
        if (compareVersions(stripBuildNumber(activeVer), binVer) == 0) {

        	// Latest type is reset to -1, and the latest and active keys are removed in a single
        	// commit.
        	final PrefsEditor e = prefs.edit();
        	e.putInt("latest_upgrade_type", -1);
        	e.remove("latest_upgrade_rid");
        	e.remove("latest_upgrade_version");
        	removeActiveUpgradePrefs(e);
        	e.commit();

        	if (Z7Logger.isLoggable(Level.INFO)) {
        		Z7Logger.log(Level.INFO, TAG, "clearUpgradePrefs cleared ACTIVE upgrade pref data");
        	}
        }
    }

    public static void clearActiveUpgradePrefs() {
        PrefsEditor pe = getDefaultPrefs().edit();
        
        // Only the active_* keys go; the latest_* keys are left in place.
        removeActiveUpgradePrefs(pe);
        
        pe.commit();
    }
    
    private static void removeActiveUpgradePrefs(PrefsEditor pe) {
        // remove returns the editor, so the calls chain; nothing is written until the caller
        // commits.
        pe.remove("active_upgrade_version").
           remove("active_upgrade_type").
           remove("active_upgrade_rid").
           remove("active_upgrade_size").
           remove("active_upgrade_downloaded_bytes");
    }
    
    // Turns "x.y [n]" into "x.y.n"
    private static String stripBuildNumber(String version) {
    	String strippedVersion = version;
    	int len = strippedVersion.length();
    	if (len > 0) {
    		int idx = len -1;
    		// Only strings ending in ']' are rewritten. The build number is parsed as an int, so
    		// "2.0 [007]" becomes "2.0.7", and a non-numeric build throws NumberFormatException.
    		if (strippedVersion.charAt(idx) == ']') {
        		int dotIdx = strippedVersion.indexOf(" [");
        		if (dotIdx < idx) {
        			String prefix = strippedVersion.substring(0, dotIdx);
        			int build = Integer.parseInt(strippedVersion.substring(dotIdx + 2, idx));
        			strippedVersion = prefix + "." + build;
        		}
    		}
    	}
    	return strippedVersion;
    }
    
    private static int compareVersions(String a, String b) {
        StringTokenizer st1 = new StringTokenizer(a, ".");
        StringTokenizer st2 = new StringTokenizer(b, ".");
        int x;
        int y;
        // Parts are compared as numbers and missing parts count as 0: "3.10" against "3.9" gives
        // 1, and "3.1" equals "3.1.0". A non-numeric part throws NumberFormatException.
        while (st1.hasMoreTokens() || st2.hasMoreTokens()) {
            x = y = 0;
            if (st1.hasMoreTokens()) x = Integer.parseInt(st1.nextToken());
            if (st2.hasMoreTokens()) y = Integer.parseInt(st2.nextToken());
            if (x < y) return -1;
            if (x > y) return 1;
        }
        return 0;
    }

    public static boolean canUseMsisdn() {
    	// Short-circuits in order, so the service scan runs first and the later checks run only if
    	// it passes.
    	return isServiceRunning() && isMsisdnValidated() && AppUtilities.hasActiveSyncFolders();
    }
    
    private static boolean isMsisdnValidated() {
		// With no validation protocol configured, the MSISDN counts as validated; otherwise a
		// stored timestamp above 0 is needed, and the default -1 means never validated.
		if (!isMsisdnValidationRequired()) {
	    	return true;
		}
		return getDefaultPrefs().getLong("msisdn_validated_at_timestamp", -1L) > 0;
	}
	
	private static boolean isMsisdnValidationRequired() {
		String msisdnProtocol = getStringRes(R.string.general_msisdn_validation_protocol);
		// Only a non-empty protocol string makes validation required.
		return msisdnProtocol != null && msisdnProtocol.length() > 0;
	}
	
    /**
     * Returns whether the device is in silent mode
     * @return whether the device's ringer mode is silent
     */
    public static boolean isSilentMode() {
    	// Without an app instance, the device is reported as not silent.
    	if (Z7App.getInstance() == null) {
    		return false;
    	}
    	AudioManager manager = ((AudioManager)Z7App.getInstance().getSystemService(Context.AUDIO_SERVICE));
    	// Only RINGER_MODE_SILENT counts; vibrate mode returns false.
    	return ((manager != null) && (manager.getRingerMode() == AudioManager.RINGER_MODE_SILENT));
    }
}

/*
 * Static helpers, never instantiated, for locale naming, recursive file deletion, INFO-level
 * logging with an IPC prefix, mobile-network checks, mapping account type strings to short names,
 * and a fixed list of mail domains. The helpers share no state apart from the public retryCount
 * counter, which starts at 0.
 */
package com.pelvitec.Z7.logging;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;

public class IpcUtils {
	
    private IpcUtils(){
    	//This should not be instantiated
    }
	
	public static int retryCount=0;
	
    /**
     * Locale in the form of <code>"<i>language_country</i>"</code>,
     * e.g. <code>en_US</code>, <code>zh_CN</code>, <code>zh_TW</code>
     * 
     * @return the locale currently in effect.
     */
    public static String getLocaleName() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(locale.getLanguage());
        // Country is appended only when present, so a locale with language en and no country
        // yields just en, while en with US yields en_US.
        if (country.length() != 0) {
            stringBuilder.append('_').append(country);
        }
        return stringBuilder.toString();
    }
    
    public static boolean deleteRecursively(File file) {
        
        // Children are deleted depth-first, and the first failure stops the walk and returns
        // false, leaving the remaining entries and the directory itself in place.
        if (file.isDirectory() == true) {
                String[] children = file.list();
                for (int i=0; i<children.length; i++) {
                        boolean ok = deleteRecursively(new File(file, children[i]));
                        if (ok == false) {
                                return false;
                        }
                }
        }

        // For a plain file this is the only step; a directory is removed only after all its
        // children have been.
        return file.delete();
    }
    
	public static void logIpc(String tag, String message) {
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, tag, "[Z7-IPC] "+message);
	}
	
	public static boolean isMobileNetwork(NetworkInfo info) {
		boolean isWAN = false;
		// Only mobile and WiMAX types count as mobile; Wi-Fi, Ethernet and every other type fall
		// through to false.
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_WIMAX:
			isWAN = true;
		}
		return isWAN;
	}
	
	/**
	 * Maps a full account type string to its short name, e.g. the gmail type to gmail; unknown or
	 * null input returns null, since equals is called on the constants.
	 */
	public static String accountTypeFor(String type) {
		String accountType = null;
		if ("com.pelvitec.Z7.yahoo".equals(type))
			accountType = "yahoo";
		else if ("com.pelvitec.Z7.gmail".equals(type))
			accountType = "gmail";
		else if ("com.pelvitec.Z7.msn".equals(type))
			accountType = "msn";
		else if ("com.pelvitec.Z7.work".equals(type))
			accountType = "work";
		
		return accountType;
	}
	
	/*
	 * A list of common e-mail domains.
	 */
	public static ArrayList commonEmailDomains() {
		// A new list is built on each call, so a caller can modify its copy without affecting
		// others.
		ArrayList commonDomains = new ArrayList();
        commonDomains.add("hotmail.com");
        commonDomains.add("msn.com");
        commonDomains.add("live.com");		

        return commonDomains;
	}
	
	
}

/*
 * Supplies the preference values of a telephony account, looking each one up in the given
 * properties first and falling back to the telephony manager. The device id serves as default, the
 * subscriber id as value, the network code as group, the country code as label and the line number
 * as key; group, label and key are never null.
 */
package com.pelvitec.Z7.service.settings;

import android.telephony.TelephonyManager;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;

import java.util.Properties;
import java.util.logging.Level;

public class TelephonyAccountSettings implements PreferenceKeys
{
    private TelephonyManager telephonyManager;
    private final Properties properties;
    
    public TelephonyAccountSettings (TelephonyManager telephonyManager, Properties properties)
    {
        this.telephonyManager = telephonyManager;
        this.properties = properties;
    }
    
    @Override
    public boolean isEnabled()
    {
        // Any SIM state other than absent, such as locked or not ready, counts as enabled.
        return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }
    
    @Override
    public String getPrefDefault()
    {
        // The telephony manager is queried even when the property is set, because Java evaluates
        // the fallback argument before getProperty runs.
        String imei = properties.getProperty("device_id", telephonyManager.getDeviceId());
        String number = properties.getProperty("mobile_number", telephonyManager.getLine1Number());
        String country = telephonyManager.getSimCountryIso();
        
        if (Z7Logger.isLoggable(Level.INFO))
        {
            // identifiers are not written to the log
            Z7Logger.log (Level.INFO, "TelephonyAccountSettings", "IMEI set:" + (imei != null) + " # set:" + (number != null) + " country:" + country);
        }
        
        return imei;
    }
    
    @Override
    public String getPrefValue()
    {
        String imsi = properties.getProperty("subscriber_id", telephonyManager.getSubscriberId());
        
        if (Z7Logger.isLoggable(Level.INFO))
        {
            Z7Logger.log (Level.INFO, "TelephonyAccountSettings", "IMSI set:" + (imsi != null));
        }
        
        return imsi;
    }
    
    @Override
    public String getPrefGroup()
    {
        String mnc = properties.getProperty("mnc", "");
        
        if (CommonUtils.isNullOrEmpty(mnc))
        {
            // Example: an operator string of 12345 yields group 45 here and label 123 in
            // getPrefLabel.
            String mcce = telephonyManager.getSimOperator();
            
            if(!CommonUtils.isNullOrEmpty(mcce)) {
            	// first 3 digits of mcce are the mcc, the rest is the mnc
            	mnc = mcce.substring(3);
            }
        }
        return mnc;
    }
    
    @Override
    public String getPrefLabel()
    {
        String mcc = properties.getProperty("mcc", "");
        
        if (CommonUtils.isNullOrEmpty(mcc))
        {
            String mcce = telephonyManager.getSimOperator();
            
            if(!CommonUtils.isNullOrEmpty(mcce)) {
            	// mcc is three digit decimal
            	mcc = mcce.substring(0, 3);
            }
        }
        return mcc;
    }
    
    @Override
    public String getPrefKey() 
    {
        String key =  properties.getProperty("mobile_number", telephonyManager.getLine1Number());

        // A missing line number becomes an empty string, so the key is never null.
        if(key == null )
        	key = "";
        
        return key;
    }
}

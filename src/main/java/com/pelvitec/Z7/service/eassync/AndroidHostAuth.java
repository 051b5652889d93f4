/*
 * Supplies the ActiveSync connection info for an Android device. At construction it derives a
 * device id and builds the user agent from two product string resources, and both stay fixed for
 * the object's life. The device id is a SHA-1 hash of the telephony device id, folded to a
 * non-negative int and given a prefix. When no telephony id can be read, the id falls back to the
 * text from buildUrl followed by the current time in milliseconds, so that fallback differs from
 * one instance to the next.
 */
package com.pelvitec.Z7.service.eassync;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.Z7.util.TextCodec;

import java.security.MessageDigest;
import java.util.logging.Level;

/**
 * Android implementation of the ActiveSync connection info.
 * 
 */
public class AndroidHostAuth extends ActiveSyncConnectionInfo {

    
    private Context context;

    private String userAgent;

    public AndroidHostAuth(Context context) {

        this.context = context;

        // The context must be assigned first, because computeDeviceId reads the telephony service
        // through it.
        super.setDeviceId(computeDeviceId());

        String name = context.getString(R.string.general_product_name);
        String version = context.getString(R.string.general_product_version);
        
        // The capacity is the exact length of "name/version", where the one extra character is the
        // slash.
        StringBuilder buffer = new StringBuilder(name.length() + version.length() + 1);
        buffer.append(name);
        buffer.append('/');
        buffer.append(version);

        userAgent = buffer.toString();
    }

    @Override
    public String buildUrl() {
        return "Android";
    }

    private String computeDeviceId() {

        String deviceId = null;

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                deviceId = manager.getDeviceId();

                if (deviceId != null) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    digest.update(TextCodec.toBytes(deviceId));
                    // The result reads as "androidc" followed by the int in decimal, with no minus
                    // sign because dynamicTruncate clears the top bit.
                    deviceId = "androidc" + dynamicTruncate(digest.digest());
                }
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AndroidHostAuth", "Exception TelephonyManager.getDeviceId(): " + e.getMessage());
            }
        }

        // Reached when there is no telephony service, when the service gives no device id, or when
        // an exception is thrown before an id was read.
        if (deviceId == null) {
            deviceId = buildUrl() + System.currentTimeMillis();
        }

        return deviceId;
    }

    // folds the 20-byte digest into a positive 31-bit number
    private int dynamicTruncate(byte[] digest) {
        // The low four bits of the last byte pick a start index from 0 to 15, so the four bytes
        // read end at index 18 at most, which lies inside a 20-byte SHA-1 digest. For a last byte
        // of 0x5A the start is 10, and bytes 10 to 13 are used.
        int offset = digest[19] & 0x0f;
        return  (digest[offset] & 0x7f) << 24 |
                (digest[offset+1] & 0xff) << 16 |
                (digest[offset+2] & 0xff) << 8  |
                (digest[offset+3] & 0xff);          
    } 

    @Override
    public String getUserAgent() {
        return userAgent;
    }

}

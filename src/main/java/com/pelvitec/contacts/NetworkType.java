/*
 * Maps an Android NetworkInfo to a connection kind. Types 0 and 6 become MOBILE and type 1 becomes
 * WIFI. A null info or any other type gives NOT_CONNECTED.
 */
package com.pelvitec.contacts;

import android.net.NetworkInfo;

public enum NetworkType {
    NOT_CONNECTED,
    WIFI,
    MOBILE;

    public static NetworkType fromNetworkInfo(NetworkInfo networkInfo0) {
        if (networkInfo0 != null) {
            switch (networkInfo0.getType()) {
                case 0:
                case 6:
                    return MOBILE;
                case 1:
                    return WIFI;
            }
        }
        return NOT_CONNECTED;
    }
}

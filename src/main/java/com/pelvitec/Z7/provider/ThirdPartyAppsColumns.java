/*
 * Column set for third-party apps, declaring nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface ThirdPartyAppsColumns extends BaseColumns {

}

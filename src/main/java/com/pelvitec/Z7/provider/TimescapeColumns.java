/*
 * Column set for timescape, declaring nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface TimescapeColumns extends BaseColumns {

}

/*
 * Column set for dbprefs, declaring nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface DbPrefsColumns extends BaseColumns {

}

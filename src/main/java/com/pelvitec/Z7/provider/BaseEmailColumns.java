/*
 * Marker base for email column interfaces; it adds nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface BaseEmailColumns extends BaseColumns {

}

/*
 * Column set for feed search, declaring nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface FeedSearchColumns extends BaseColumns {

}

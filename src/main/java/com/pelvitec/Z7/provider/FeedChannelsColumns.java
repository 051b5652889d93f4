/*
 * Column set for feed channels, declaring nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface FeedChannelsColumns extends BaseColumns {

}

/*
 * Column set for feed items, declaring nothing beyond BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

public interface FeedItemsColumns extends BaseColumns {
}

/*
 * Feed items URI; Z7FeedContentProvider matches it as 5001 and notifies it after item changes.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class FeedItemsContract implements FeedItemsColumns {

    private FeedItemsContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.feed/feeditems");
}

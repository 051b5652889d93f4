/*
 * Feed search URI; Z7FeedContentProvider matches it as 6001 and notifies it when search results
 * change.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class FeedSearchContract implements FeedSearchColumns {

    private FeedSearchContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.feed/feedsearch");
}

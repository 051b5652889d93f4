/*
 * Feed channels URI; Z7FeedContentProvider matches it as 4001 and notifies it after channel
 * changes.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

public final class FeedChannelsContract implements FeedChannelsColumns {

    private FeedChannelsContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvitec.provider.feed/feedchannels");
}

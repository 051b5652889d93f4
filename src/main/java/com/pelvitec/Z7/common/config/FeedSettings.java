/*
 * Typed view over an IntArrayMap of feed settings: key 1 holds the included list, key 2 the
 * excluded list and key 3 the enabled flag, which reads as false when absent.
 */
package com.pelvitec.Z7.common.config;

import com.pelvitec.collection.IntArrayMap;

import java.util.List;

public class FeedSettings extends IntArrayMap {
    public List getIncluded() {
        return super.getList(1);
    }

    public List getExcluded() {
        return super.getList(2);
    }

    public boolean isEnabled() {
        return super.getBoolean(3, false);
    }

    public FeedSettings(final IntArrayMap settings) {
        super(settings);
    }

    public FeedSettings(final List included, final List excluded, final boolean enabled) {
        put(1, included);
        put(2, excluded);
        put(3, enabled);
    }
}

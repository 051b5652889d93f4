/*
 * Feed service calls made over Binder; FeedApiStub numbers its transaction codes in the same order
 * as these declarations.
 */
package com.pelvitec.Z7.common.feed;

import android.os.IInterface;

/**
 * Interface to the Feed service remote interface.
 */
public interface FeedAPI extends IInterface {
    void flush();
    int getCount(String name);
    int getCountSince(long time);
    void setFlag(String key, boolean value);
    void recordValue(String name, long value, boolean notSum);
    void recordTime(String name, long time);
    void remove(String key);
}

package com.pelvitec.preferences.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registered with a callback listener, it limits the events the listener receives to one block
 * of callback codes: those from base up to, but not including, base + 100.
 */
public class Z7CallbackFilter implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Z7CallbackFilterCreator();

    private final int base;

    public Z7CallbackFilter(int base) {
        this.base = base;
    }

    Z7CallbackFilter(Parcel in) {
        this(in.readInt());
    }

    public boolean accepts(int what) {
        return what >= base && what < base + 100;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(base);
    }
}

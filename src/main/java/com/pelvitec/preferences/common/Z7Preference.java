package com.pelvitec.preferences.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named preference value carried across the service binder; the type tells the service which
 * typed getter or setter to use (0 any, 1 int, 2 long, 3 string, 4 boolean).
 */
public class Z7Preference implements Parcelable {

    public static final Parcelable.Creator<Z7Preference> CREATOR = new Z7PreferenceCreator();

    private final String key;
    private final Object value;
    private final int type;

    public Z7Preference(String key, Object value) {
        this.key = key;
        this.value = value;
        this.type = typeOf(value);
    }

    Z7Preference(Parcel in) {
        key = in.readString();
        type = in.readInt();
        value = in.readValue(Z7Preference.class.getClassLoader());
    }

    public static int typeOf(Object value) {
        if (value instanceof Integer) {
            return 1;
        } else if (value instanceof Long) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        } else if (value instanceof Boolean) {
            return 4;
        }
        return 0;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(type);
        dest.writeValue(value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}

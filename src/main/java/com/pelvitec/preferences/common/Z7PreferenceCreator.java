/*
 * A Parcelable.Creator that rebuilds a Z7Preference by passing the Parcel to its constructor and
 * allocates arrays of the requested size.
 */
package com.pelvitec.preferences.common;

import android.os.Parcel;
import android.os.Parcelable;

final class Z7PreferenceCreator implements Parcelable.Creator<Z7Preference> {

    @Override
    public Z7Preference createFromParcel(Parcel parcel) {

        return new Z7Preference(parcel);
    }

    @Override
    public Z7Preference[] newArray(int size) {

        return new Z7Preference[size];
    }

}

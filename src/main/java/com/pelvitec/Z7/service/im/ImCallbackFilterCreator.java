package com.pelvitec.Z7.service.im;

import android.os.Parcel;
import android.os.Parcelable;

final class ImCallbackFilterCreator implements Parcelable.Creator {
    /**
     * Creates a new UI callback filter instance from a parcel.
     * 
     * @param source The source parcel which is used to construct an instance of the UI callback filter class.
     * @return The UI callback filter that is equivalent to the marshaled object.
     */
    @Override
    public Z7ImCallbackFilter createFromParcel(Parcel source) {
        // Builds the filter from the parcel, which must be positioned where a written filter
        // starts.
        return new Z7ImCallbackFilter(source);
    }

    /**
     * Creates an array of UI callback filter instances.
     * 
     * @param size The number of objects in the collection.
     * @return An array of UI callback filters.
     */
    @Override
    public Z7ImCallbackFilter[] newArray(int size) {
        // Array slots start out null.
        return new Z7ImCallbackFilter[size];
    }
}

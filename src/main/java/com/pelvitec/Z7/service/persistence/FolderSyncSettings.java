/*
 * Carries two booleans through an Android Parcel. writeToParcel stores them as one two-element
 * array, and the Parcel constructor reads them back in the same order.
 */
package com.pelvitec.Z7.service.persistence;

import android.os.Parcel;
import android.os.Parcelable;

public final class FolderSyncSettings implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new FolderSyncSettingsCreator();
    
    private boolean first;
    private boolean second;
    
    public FolderSyncSettings(boolean theFirst, boolean theSecond)
    {
        first = theFirst;
        second = theSecond;
    }
    
    public FolderSyncSettings(Parcel in)
    {
        // readBooleanArray fills a preallocated array and throws when the stored length differs,
        // so this length must match the two values writeToParcel writes.
        boolean[] values = new boolean[2];
        in.readBooleanArray(values);
        first = values[0];
        second = values[1];
    }
    
    public boolean first()
    {
        return first;
    }
    
    public boolean second()
    {
        return second;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag)
    {
        final boolean[] values = new boolean[]{first, second};
        dest.writeBooleanArray(values);
    }
}

/*
 * Rebuilds FolderSyncSettings from a Parcel through its Parcel constructor, and newArray returns
 * an empty typed array of the requested size.
 */
package com.pelvitec.Z7.service.persistence;

import android.os.Parcel;
import android.os.Parcelable;

final class FolderSyncSettingsCreator implements Parcelable.Creator {

    @Override
    public FolderSyncSettings createFromParcel(Parcel source) {
        return new FolderSyncSettings(source);
    }

    @Override
    public FolderSyncSettings[] newArray(int size) {
        return new FolderSyncSettings[size];
    }
}

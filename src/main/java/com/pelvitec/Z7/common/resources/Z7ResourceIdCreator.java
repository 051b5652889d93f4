/*
 * Rebuilds Z7ResourceId from a Parcel by reading five strings and a long in the same order
 * writeToParcel writes them. It sets package-private fields directly, so it must stay in this
 * package.
 */
package com.pelvitec.Z7.common.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class Z7ResourceIdCreator implements Parcelable.Creator<Z7ResourceId> {

    @Override
    public Z7ResourceId createFromParcel(Parcel aIn) {
        Z7ResourceId resource = new Z7ResourceId();

        resource.resourceUid = aIn.readString();
        resource.resourceBaseId = aIn.readString();
        resource.contentType = aIn.readString();
        resource.provisioningId = aIn.readString();
        resource.locale = aIn.readString();
        resource.timestamp = aIn.readLong();
        return resource;
    }

    @Override
    public Z7ResourceId[] newArray(int size) {
        return new Z7ResourceId[size];
    }
}

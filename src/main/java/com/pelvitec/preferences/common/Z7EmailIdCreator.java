/*
 * Rebuilds Z7EmailId objects from a Parcel by reading an int id, an int type and a long timestamp,
 * in exactly that order, so whatever writes a Z7EmailId must write those three fields in the same
 * order.
 */
package com.pelvitec.preferences.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates Z7EmailId instances from a Parcel.
 */
final class Z7EmailIdCreator implements Parcelable.Creator {

	@Override
	public Z7EmailId createFromParcel(Parcel in) {
		int id = in.readInt();
		int type = in.readInt();
		long ts = in.readLong();
		return new Z7EmailId(id, type, ts);
	}

	@Override
	public Z7EmailId[] newArray(int size) {
		return new Z7EmailId[size];
	}
}

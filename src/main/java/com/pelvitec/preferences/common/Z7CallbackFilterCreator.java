/*
 * Rebuilds Z7CallbackFilter objects from a Parcel for Binder by passing the whole Parcel to the
 * filter's own constructor, and creates empty arrays of the requested size for typed-array reads.
 */
package com.pelvitec.preferences.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates Z7CallbackFilter instances from a Parcel.
 */
final class Z7CallbackFilterCreator implements Parcelable.Creator {

	@Override
	public Z7CallbackFilter createFromParcel(Parcel in) {
		return new Z7CallbackFilter(in);
	}

	@Override
	public Z7CallbackFilter[] newArray(int size) {
		return new Z7CallbackFilter[size];
	}
}

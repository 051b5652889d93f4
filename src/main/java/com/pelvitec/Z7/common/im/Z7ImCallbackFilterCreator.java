/*
 * Rebuilds Z7ImCallbackFilter objects through their Parcel constructor and allocates typed arrays
 * for Parcelable handling.
 */
package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

final class Z7ImCallbackFilterCreator implements Parcelable.Creator {
	public Z7ImCallbackFilter createFromParcel(Parcel source) {
		Z7ImCallbackFilter filter = new Z7ImCallbackFilter(source);
		return filter;
	}

	public Z7ImCallbackFilter[] newArray(int size) {
		return new Z7ImCallbackFilter[size];
	}
}

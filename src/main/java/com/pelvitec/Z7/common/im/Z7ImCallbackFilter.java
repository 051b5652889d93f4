/*
 * Filter holding an id kind and a value. It is parcelled as the enum name, the value and an int,
 * and rebuilt in that same order.
 */
package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.preferences.common.Z7CallbackFilter;

public class Z7ImCallbackFilter extends Z7CallbackFilter {
	private ImFilterType type;
	private String value;
	private int extra;

	public static final Parcelable.Creator CREATOR = new Z7ImCallbackFilterCreator();

	public Z7ImCallbackFilter(ImFilterType type, String value) {
		super(300);
		this.value = value;
		this.type = type;
	}

	public Z7ImCallbackFilter(Parcel in) {
		// Arguments are evaluated left to right, so the enum name is read before the value.
		// valueOf throws IllegalArgumentException for a name with no matching constant.
		this(ImFilterType.valueOf(in.readString()), in.readString());
		extra = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.toString());
		dest.writeString(value);
		dest.writeInt(extra);
	}
}

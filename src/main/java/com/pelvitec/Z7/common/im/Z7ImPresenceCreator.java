/*
 * Rebuilds Z7ImPresence through its Parcel constructor; the proxy uses it to decode getPresence
 * replies.
 */
package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

final class Z7ImPresenceCreator implements Parcelable.Creator {
	public Z7ImPresence createFromParcel(Parcel source) {
		Z7ImPresence presence = new Z7ImPresence(source);
		return presence;
	}

	public Z7ImPresence[] newArray(int size) {
		return new Z7ImPresence[size];
	}
}

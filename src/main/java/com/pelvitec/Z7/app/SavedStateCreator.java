/*
 * Rebuilds FileBrowserPreference.SavedState objects from a parcel and creates arrays of them, as
 * Parcelable.Creator requires.
 */
package com.pelvitec.Z7.app;

import android.os.Parcel;
import android.os.Parcelable;

	final class SavedStateCreator implements
			Parcelable.Creator {
		public FileBrowserPreference.SavedState createFromParcel(
				final Parcel source) {
			return new FileBrowserPreference.SavedState(source);
		}

		public FileBrowserPreference.SavedState[] newArray(final int size) {
			return new FileBrowserPreference.SavedState[size];
		}
	}

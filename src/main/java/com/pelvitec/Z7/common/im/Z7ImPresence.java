/*
 * Presence value passed across Binder, made of a status code, an optional message, a priority, a
 * resource and an available flag. writeToParcel and the Parcel constructor must list the fields in
 * the same order and types, because reading relies only on position.
 */
package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

public class Z7ImPresence implements Parcelable {
	private int status;
	private boolean available;
	/**
	 * Stays 0 unless one of the longer constructors sets it.
	 */
	private int priority = 0;
	private String statusMessage;
	private String resource;

	public static final Parcelable.Creator CREATOR = new Z7ImPresenceCreator();

	public Z7ImPresence(int status) {
		this.status = status;
	}

	public Z7ImPresence(int status, String statusMessage) {
		this(status);
		this.statusMessage = statusMessage;
	}

	/**
	 * Leaves available false; only the five-argument form sets it.
	 */
	public Z7ImPresence(int status, String statusMessage, int priority,
                        String resource) {
		this(status, statusMessage);
		this.priority = priority;
		this.resource = resource;
	}

	public Z7ImPresence(int status, String statusMessage, int priority,
                        String resource, boolean available) {
		this(status, statusMessage);
		this.priority = priority;
		this.resource = resource;
		this.available = available;
	}

	public Z7ImPresence(Parcel in) {
		// Arguments are evaluated left to right, so the reads follow the write order, and the flag
		// is true only for byte 1.
		this(in.readInt(), in.readString(), in.readInt(), in.readString(),
				in.readByte() == 1);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public int getPriority() {
		return priority;
	}

	public String getResource() {
		return resource;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeString(statusMessage);
		dest.writeInt(priority);
		dest.writeString(resource);
		dest.writeByte((byte) (available ? 1 : 0));
	}

	public boolean isAvailable() {
		return available;
	}
}

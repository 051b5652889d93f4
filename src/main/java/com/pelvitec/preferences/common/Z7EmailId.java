package com.pelvitec.preferences.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies one email: its account, its folder and its row id. Written to a parcel as int, int,
 * long.
 */
public class Z7EmailId implements Parcelable {

	public static final Parcelable.Creator CREATOR = new Z7EmailIdCreator();

	private final int accountId;
	private final int folderId;
	private final long messageId;

	public Z7EmailId(int accountId, int folderId, long messageId) {
		this.accountId = accountId;
		this.folderId = folderId;
		this.messageId = messageId;
	}

	public int getAccountId() {
		return accountId;
	}

	public int getFolderId() {
		return folderId;
	}

	public long getMessageId() {
		return messageId;
	}

	public long getId() {
		return messageId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(accountId);
		out.writeInt(folderId);
		out.writeLong(messageId);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Z7EmailId)) {
			return false;
		}
		Z7EmailId other = (Z7EmailId) o;
		return accountId == other.accountId && folderId == other.folderId && messageId == other.messageId;
	}

	@Override
	public int hashCode() {
		return (int) (messageId ^ (messageId >>> 32)) * 31 + accountId * 17 + folderId;
	}

	@Override
	public String toString() {
		return accountId + "/" + folderId + "/" + messageId;
	}
}

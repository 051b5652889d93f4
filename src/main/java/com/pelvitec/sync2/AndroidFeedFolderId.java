/*
 * Identifies a feed folder by a single long id, which is read and written as one 8-byte value
 * through the Data streams. getName appends a fixed suffix to the id, and equals and
 * isCompatibleWith compare only those names, so any SyncTransport that yields the same name counts
 * as equal.
 */
package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidFeedFolderId implements SyncTransport {

	long id;

	public AndroidFeedFolderId(long id) {
		this.id = id;
	}

	public ResultCode readFrom(InputStream in) {
		try {
			DataInputStream istream = new DataInputStream(in);
			// If readLong throws, the assignment is skipped and id keeps its earlier value.
			id = istream.readLong();
		} catch (IOException e) {
			return ResultCode.READ_ERROR;
		}
		return ResultCode.SUCCESS;
	}

	/**
	 * Equality follows the name comparison in isCompatibleWith, and hashCode is derived from the
	 * name to match it.
	 */
	public int hashCode() {
		return getName().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SyncTransport) {
			return isCompatibleWith((SyncTransport) obj);
		}
		return false;
	}

	public String getName() {
		// An id of 42 gives the name "42AndroidFeedFolder".
		return String.valueOf(id) + "AndroidFeedFolder";
	}

	public ResultCode writeTo(OutputStream out) {

		try {
			DataOutputStream ds = new DataOutputStream(out);
			ds.writeLong(id);
		} catch (IOException e) {
			return ResultCode.WRITE_ERROR;
		}
		return ResultCode.SUCCESS;
	}

	public boolean isCompatibleWith(SyncTransport obj) {
		return (obj != null) && (getName().equals(obj.getName()));
	}

}

package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidFeedItemId implements SyncTransport {
	
	/**
	 * The id of this feed item
	 */
	long id;

	/**
	 * Create new AndroidFeedItemId.
	 * @param id id of the feed item
	 */
	public AndroidFeedItemId(long id) {
		this.id = id;
	}

	public ResultCode readFrom(InputStream in) {
		try {
			DataInputStream istream = new DataInputStream(in);
			id = istream.readLong();
		} catch (IOException e) {
			return ResultCode.READ_ERROR;
		}
		return ResultCode.SUCCESS;
	}
	
	/**
	 * Checks for object equality
	 *
	 * @param  other the reference object with which to compare
	 * @return <code>true</code> if other is a compatible SyncTransport;
	 *         <code>false</code> otherwise
	 * 
	 */
	public boolean equals(Object other) {

		// This covers any SyncTransport, so equality depends only on getName, and hashCode is
		// derived from getName as well.
		if (other instanceof SyncTransport) {
			SyncTransport x = (SyncTransport) other;
			return isCompatibleWith(x);
		}
		return false;
	}

	public int hashCode() {
		return getName().hashCode();
	}

	public String getName() {
		// For example, 7 becomes "7AndroidFeedItem", which a folder id of 7 never equals.
		return String.valueOf(id) +"AndroidFeedItem";
	}
	
	public ResultCode writeTo(OutputStream out) {

		try {
			DataOutputStream ds = new DataOutputStream(out);
			// The layout must stay eight bytes, matching readFrom.
			ds.writeLong(id);
		} catch (IOException e) {
			return ResultCode.WRITE_ERROR;
		}
		return ResultCode.SUCCESS;
	}

	/**
	 * return true if this has the same name as and incoming SyncTransport object.
	 * False is also returned when obj is null
	 */
	public boolean isCompatibleWith(SyncTransport obj) {
		return (obj != null) && (getName().equals(obj.getName()));
	}
}

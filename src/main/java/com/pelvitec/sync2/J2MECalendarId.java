package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Long value that uniquely identifies a J2ME Calendar. The class allows
 * persistence as it read from and written to I/O streams.
 */
public class J2MECalendarId implements SyncTransport {
	/**
	 * The id of this calendar
	 */
	long id;

	/**
	 * Create new J2MECalendarId
	 * @param id id of the calendar
	 */
	public J2MECalendarId(long id) {
		this.id = id;
	}

	/**
	 * Read the id from the given InputStream
	 * @param in
	 *            The InputStream.
	 * @return ResultCode.SUCCESS on success; ResultCode.READ_ERROR otherwise.
	 */
	public ResultCode readFrom(InputStream in) {
		try {
			DataInputStream istream = new DataInputStream(in);
			// This reads exactly eight bytes in the order writeTo writes them; a short stream
			// gives READ_ERROR.
			id = istream.readLong();
		} catch (IOException e) {
			return ResultCode.READ_ERROR;
		}
		return ResultCode.SUCCESS;
	}

	/**
	 * return true if this has the same name as and incoming SyncTransport
	 * object. False is also returned when obj is null
	 */
	public boolean isCompatibleWith(SyncTransport obj) {
		// Compatibility depends only on the name string, so any SyncTransport whose name is equal
		// matches, whatever its class.
		return obj == null ? false : (getName().equals(obj.getName()));
	}

	/** 
	 * Return this calendar id as a string
	 */
	public String getName() {
		// The suffix keeps equal numbers from matching other id types; for example, 42 becomes
		// "42J2MECalendar".
		return String.valueOf(id)+"J2MECalendar";
	}

	/**
	 * Write this J2MECalendarId object to outputstream
	 * @param out OutputStream
	 * @return A ResultCode.
	 */
	public ResultCode writeTo(OutputStream out) {
		try {
			DataOutputStream ds = new DataOutputStream(out);
			ds.writeLong(id);
		} catch (IOException e) {
			return ResultCode.WRITE_ERROR;
		}
		return ResultCode.SUCCESS;
	}
}

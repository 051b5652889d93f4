package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A hybrid id that is comprised of an int and a string.
 */
public class IntStringKey implements SyncTransport 
{

	/**
	 * Int used to help identify this id
	 */
	private int index;
	/**
	 * String used to help identify this id
	 */
	private String name;
	
	/**
	 * Default constructor
	 */
	public IntStringKey()
	{
		
	}
	
	/**
	 * Create new IntStringKey with the given index and name
	 */
	public IntStringKey(int index, String name)
	{
		this.index = index;
		this.name = name;
	}
	
	/** 
	 * Load the values from the InputStream
	 */
	public ResultCode readFrom(InputStream in) 
	{
		ResultCode retCode;

		try {
			DataInputStream dstream = new DataInputStream(in);
			this.index = dstream.readInt();
			// This must follow readInt so that it mirrors the order in writeTo.
			this.name = dstream.readUTF();
			retCode = ResultCode.SUCCESS;
		} catch (IOException e) {
			retCode = ResultCode.IO_ERROR;
		}
		return retCode;
	}
	
	/** 
	 * return true if obj is an IntStringKey with the same index and name.
	 * False is also returned when obj is null or of incorrect type
	 */
	public boolean isCompatibleWith(SyncTransport obj)
	{
		boolean retFlag = false;
		if (obj != null && obj instanceof IntStringKey)
		{
			// A null name on the other key throws here.
			if (((IntStringKey)obj).index == this.index &&  ((IntStringKey)obj).name.equals(this.name))
			{
				retFlag = true;
			}
		}
		
		return retFlag;
	}
	
	/** 
	 * Return the name of this item
	 */
	public String getName() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append(index);
		builder.append(":");
		// For example, index 3 and name "inbox" give "3:inbox".
		builder.append(name);
		return builder.toString();
	}
	
	/**
	 * Write this id to the given OutputStream.
	 */
	public ResultCode writeTo(OutputStream out) 
	{
		ResultCode retCode;

		try {
			DataOutputStream dstream = new DataOutputStream(out);
			dstream.writeInt(index);
			// writeUTF throws NullPointerException when name is null, which is not caught here;
			// strings whose encoding exceeds 65535 bytes give IO_ERROR.
			dstream.writeUTF(this.name);
			retCode = ResultCode.SUCCESS;
		} catch (IOException e) {
			retCode = ResultCode.IO_ERROR;
		}
		return retCode;
	}
	
	
	
}

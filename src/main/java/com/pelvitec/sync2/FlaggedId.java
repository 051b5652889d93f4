package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An id containing an int and a flag, plus a general purpose selected flag.
 */
public class FlaggedId implements SyncTransport 
{

	/**
	 * Flag used to help identify this id
	 */
	private boolean enabled = true;
	/**
	 * Int  used to help identify this id
	 */
	private int count = 0;
	
	/**
	 * A general purpose field to use in any way you want with this id
	 */
	public boolean selected = false;

	/**
	 * Default constructor
	 */
	public FlaggedId()
	{
		
	}
	
	/**
	 * Create new FlaggedId with the given count and enabling flag
	 */
	public FlaggedId(boolean enabled, int count)
	{
		this.enabled = enabled;
		this.count = count;
	}
	
	/** 
	 * Return the name of this item
	 */
	public String getName() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append(Integer.toString(enabled ? 1 : 0));
		builder.append(":");
		builder.append(this.count);
		return builder.toString();
	}

	/**
	 * Read the values from an IntputStream
	 * @param in in The InputStream.
	 * @return ResultCode.SUCCESS on success; ResultCode.READ_ERROR otherwise.
	 */
	public ResultCode readFrom(InputStream in) 
	{
		ResultCode retCode;

		try {
			DataInputStream dstream = new DataInputStream(in);
			// The field order must match writeTo: enabled, selected, then count.
			this.enabled = dstream.readBoolean();
			this.selected = dstream.readBoolean();
			this.count = dstream.readInt();
			retCode = ResultCode.SUCCESS;
		} catch (IOException e) {
			retCode = ResultCode.READ_ERROR;
		}
		return retCode;
	}
	
	/**
	 * Write this id to the given OutputStream.
	 */
	public ResultCode writeTo(OutputStream out) 
	{
		ResultCode retCode;
		try {
			DataOutputStream dstream = new DataOutputStream(out);
			dstream.writeBoolean(this.enabled);
			// The selected flag is persisted even though compatibility ignores it.
			dstream.writeBoolean(this.selected);
			dstream.writeInt(count);
			retCode = ResultCode.SUCCESS;
		} catch (IOException e) {
			retCode = ResultCode.WRITE_ERROR;
		}
		return retCode;
	}
	
	/** 
	 * return true if obj is a FlaggedId with the same enabled flag and count.
	 * False is also returned when obj is null or of incorrect type.
	 *  not comparing on selected flag which is therefore arbitrary
	 */
	public boolean isCompatibleWith(SyncTransport obj)
	{
		boolean retFlag = false;
		if (obj != null && obj instanceof FlaggedId)
		{
			// Only enabled and count are compared; selected is left out on purpose.
			if (((FlaggedId)obj).enabled == this.enabled &&  ((FlaggedId)obj).count == this.count)
			{
				retFlag = true;
			}
		}
		return retFlag;
	}
	/**
	 * Hash code built from the enabled flag and the count.
	 */
	public int hashCode() 
	{
		// Setting the sign bit for enabled keeps the result consistent with isCompatibleWith. For
		// example, enabled with count 5 gives 0x80000005, but a negative count already has the bit
		// set.
		return(enabled ? 0x80000000 : 0) | count;
	}
	
    /**
     * Return the enabled flag
     * @return
     */
    public boolean isEnabled() {
    	return enabled;
    }
}

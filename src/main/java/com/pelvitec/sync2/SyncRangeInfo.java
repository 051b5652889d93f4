/*
 * Stores a named, typed range with offset, length and limit as IntArrayMap entries. Each setter
 * always returns ResultCode.OK, and equals compares two ranges by their contents.
 */
package com.pelvitec.sync2;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class SyncRangeInfo
		extends IntArrayMap
{
	public SyncRangeInfo(){}
	public SyncRangeInfo(IntArrayMap aMap) { super(aMap); }
	public ResultCode setName(String aValue) { put(ResultCodes.Z7_KEY_RANGE_NAME, aValue); return ResultCode.OK; }
	/**
	 * Casts the raw entry, so a non-String value under this key throws ClassCastException.
	 */
	public String getName() { return (String) get2(ResultCodes.Z7_KEY_RANGE_NAME); }
	public ResultCode setType(String aValue) { put(ResultCodes.Z7_KEY_RANGE_TYPE, aValue); return ResultCode.OK; }
	public String getType() { return (String) get2(ResultCodes.Z7_KEY_RANGE_TYPE); }
	public ResultCode setOffset(Integer aValue) { put(ResultCodes.Z7_KEY_RANGE_OFFSET, aValue); return ResultCode.OK; }
	/**
	 * A missing offset reads as 3 and a missing length as 4. Each getter boxes a new Integer.
	 */
	public Integer getOffset() { return new Integer(getInt(ResultCodes.Z7_KEY_RANGE_OFFSET, 3)); }
	public Integer getLength() { return new Integer(getInt(ResultCodes.Z7_KEY_RANGE_LENGTH, 4)); }
	public ResultCode setLimit(Integer aValue) { put(ResultCodes.Z7_KEY_RANGE_LIMIT, aValue); return ResultCode.OK; }
	public Integer getLimit() { return new Integer(getInt(ResultCodes.Z7_KEY_RANGE_LIMIT, 0)); }

	/**
	 * Compares name, type, offset and length but not limit, so two ranges that differ only in
	 * limit are equal. A defaulted offset or length compares equal to a stored 3 or 4.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean bReturn = false;
		if (!(o instanceof SyncRangeInfo))
			bReturn = false;
		else
		{
			SyncRangeInfo compare = (SyncRangeInfo)o;
			bReturn = getName().equals(compare.getName()) &&
			getType().equals(compare.getType()) &&
			getOffset().equals(compare.getOffset()) &&
			getLength().equals(compare.getLength());
		}
		return bReturn;
	}
}

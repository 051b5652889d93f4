/*
 * Holds size figures for partial sync of a data item as IntArrayMap entries keyed by ResultCodes
 * constants, so it can wrap a map received elsewhere (as SyncAttachment.getDataInfo does) and be
 * read through typed getters. Each setter boxes an int into an Integer under its key and always
 * returns ResultCode.OK. Each getter passes 0 as the default to getInt. isValid lets callers check
 * the stored types before reading a map that was built outside this class.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class PartialSyncDataInfo
		extends IntArrayMap
{
	private static final AppLogger log = AppLogger.getLogger("com.pelvitec.sync.Z7PartialSyncDataInfo");

	public PartialSyncDataInfo() {}

	/**
	 * Wraps the entries of an existing map, so a generic IntArrayMap from a message can be read
	 * through the typed getters.
	 */
	public PartialSyncDataInfo(IntArrayMap aMap) { super(aMap); }


	/**
	 * Sets the full data size
	 */
	public ResultCode setFullSize(int aValue)
	{
		put(ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(aValue));
		return ResultCode.OK;
	}

	/**
	 * Gets the full data size
	 */
	public int getFullSize()
	{
		// A missing full size reads as 0, so a stored 0 and an unset value cannot be told apart
		// here.
		return getInt(ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
	}

	/**
	 * Sets the estimated data size
	 */
	public ResultCode setEstSize(int aValue)
	{
		put(ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, new Integer(aValue));
		return ResultCode.OK;
	}

	/**
	 * Gets the estimated data size
	 */
	public int getEstSize()
	{
		return getInt(ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE, 0);
	}

	/**
	 * Sets the requested data size
	 */
	public ResultCode setRequestedSize(int aValue)
	{
		put(ResultCodes.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, new Integer(aValue));
		return ResultCode.OK;
	}

	/**
	 * Gets the requested data size
	 */
	public int getRequestedSize()
	{
		return getInt(ResultCodes.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE, 0);
	}

	/**
	 * Checks if the mapped values are as expected.
	 */
	public boolean isValid()
	{
		boolean bRet = true;

		// The checks form an else-if chain: the first key holding a non-Integer logs one error and
		// skips the remaining checks, while a key that is absent passes. START_POS is also
		// checked, though only the other three keys have accessors in this class.
		if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type" );
			bRet =false;
		}
		else if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type" );
			bRet =false;
		}
		else if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_START_POS ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_START_POS ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type" );
			bRet =false;
		}
		else if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type" );
			bRet =false;
		}
		return bRet;
	}
}

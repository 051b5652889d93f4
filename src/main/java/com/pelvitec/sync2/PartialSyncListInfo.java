/*
 * Wraps an IntArrayMap and checks that its list-count entries (full count, start index, requested
 * count) hold Integer values when present. It offers no typed getters or setters, so callers read
 * and write these keys on the map directly.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

public class PartialSyncListInfo
		extends IntArrayMap
{
	private static final AppLogger log = AppLogger.getLogger("com.pelvitec.sync.Z7PartialSyncListInfo");

	public PartialSyncListInfo() {}

	public PartialSyncListInfo(IntArrayMap aMap) { super(aMap); }

	/**
	 * Checks if the mapped values are as expected.
	 */

	public boolean isValid()
	{
		boolean bRet = true;

		// Works like the else-if chain in PartialSyncDataInfo.isValid: at most one error is
		// logged, and a missing key counts as valid.
		if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type" );
			bRet =false;
		}
		else if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type" );
			bRet =false;
		}
		else if ( get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT ) != null && !(get2( ResultCodes.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT ) instanceof Integer) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type" );
			bRet =false;
		}
		return bRet;
	}
}

/*
 * Holds sync settings (index, mode, state, level, priority, count, code, total and a timestamp) as
 * IntArrayMap entries. Short and int values are boxed into Short and Integer when stored. They are
 * read back through getShort and getInt with a default, so a missing entry reads as that default.
 * The has methods call containsKey to tell an absent value from a stored default. Every setter
 * returns ResultCode.OK.
 */
package com.pelvitec.sync2;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class SyncSettingsInfo
		extends IntArrayMap
{
	public SyncSettingsInfo(){}
	public SyncSettingsInfo(IntArrayMap aMap) { super(aMap); }
	public ResultCode setIndex(Integer aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_INDEX, aValue); return ResultCode.OK; }
	/**
	 * Index, mode and code have no has method, so through this class a missing entry cannot be
	 * told from a stored 0.
	 */
	public Integer getIndex() { return new Integer(getInt(ResultCodes.Z7_KEY_SYNC_SETTINGS_INDEX, 0)); }
	public ResultCode setMode(short aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_MODE, new Short(aValue)); return ResultCode.OK; }
	public short getMode() { return getShort(ResultCodes.Z7_KEY_SYNC_SETTINGS_MODE, (short)0); }
	public ResultCode setState(short aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_STATE, new Short(aValue)); return ResultCode.OK; }
	public short getState() { return getShort(ResultCodes.Z7_KEY_SYNC_SETTINGS_STATE, (short)0); }
	public boolean hasState() { return containsKey(ResultCodes.Z7_KEY_SYNC_SETTINGS_STATE); }
	public ResultCode setLevel(short aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_LEVEL, new Short(aValue)); return ResultCode.OK; }
	public short getLevel() { return getShort(ResultCodes.Z7_KEY_SYNC_SETTINGS_LEVEL, (short)0); }
	public boolean hasLevel() { return containsKey(ResultCodes.Z7_KEY_SYNC_SETTINGS_LEVEL); }
	public ResultCode setPriority(short aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_PRIORITY, new Short(aValue)); return ResultCode.OK; }
	/**
	 * Priority defaults to 1 rather than 0, so an unset priority and an explicit 1 both read as 1.
	 * Use hasPriority to tell them apart.
	 */
	public short getPriority() { return getShort(ResultCodes.Z7_KEY_SYNC_SETTINGS_PRIORITY, (short)1); }
	public boolean hasPriority() { return containsKey(ResultCodes.Z7_KEY_SYNC_SETTINGS_PRIORITY); }
	public ResultCode setCount(int aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_COUNT, new Integer(aValue)); return ResultCode.OK; }
	/**
	 * Count also defaults to 1 when unset.
	 */
	public int getCount() { return getInt(ResultCodes.Z7_KEY_SYNC_SETTINGS_COUNT, 1); }
	public boolean hasCount() { return containsKey(ResultCodes.Z7_KEY_SYNC_SETTINGS_COUNT); }
	public ResultCode setCode(short aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_CODE, new Short(aValue)); return ResultCode.OK; }
	public short getCode() { return getShort(ResultCodes.Z7_KEY_SYNC_SETTINGS_CODE, (short)0); }
	public ResultCode setTotal(int aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_TOTAL, new Integer(aValue)); return ResultCode.OK; }
	public int getTotal() { return getInt(ResultCodes.Z7_KEY_SYNC_SETTINGS_TOTAL, 0); }
	public boolean hasTotal() { return containsKey(ResultCodes.Z7_KEY_SYNC_SETTINGS_TOTAL); }
	public ResultCode setTimestamp(java.util.Date aValue) { put(ResultCodes.Z7_KEY_SYNC_SETTINGS_TIMESTAMP, aValue); return ResultCode.OK; }
	/**
	 * Reads through getDate the entry stored by setTimestamp. hasTimestamp shows whether one was
	 * set.
	 */
	public java.util.Date getTimestamp() { return getDate(ResultCodes.Z7_KEY_SYNC_SETTINGS_TIMESTAMP); }
	public boolean hasTimestamp() { return containsKey(ResultCodes.Z7_KEY_SYNC_SETTINGS_TIMESTAMP); }};

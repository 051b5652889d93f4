package com.pelvitec.sync2;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class ValueItem extends SyncItemData {

	/**
	 * Default constructor
	 */
	public ValueItem() {
		super();
	}

	/**
	 * Constructor with a given capacity
	 * 
	 * @param capacity
	 *            - The size of the in-memory map that represents this
	 *            ValueItem
	 */
	public ValueItem(int capacity) {
		super(capacity);
	}

	/**
	 * Constructor with a given map
	 * 
	 * @param values
	 *            - The Map that represents the data portion of this ValueItem
	 */
	public ValueItem(IntArrayMap values) {
		super(values);
	}
	
	/**
	 * Set the value on this valueitem. If there is already a value set, it is over-ridden.
	 * 
	 * @param value
	 * @return ResultCode
	 */
	public ResultCode setValue(String value) {
		put(ResultCodes.VALUE, value);
		return ResultCode.SUCCESS;
	}

	/**
	 * Return the value of this valueitem
	 * 
	 * @return the String value of this valueitem or null.
	 * 
	 * @see com.pelvitec.sync2.ValueItem#setValue(String)
	 */
	public String getValue() {
		return (String) get2(ResultCodes.VALUE);
	}

	public static boolean isValidRange(int id) {
		// The accepted range is 0 to 100, both ends included.
		return id >= 0 && id <= 100;
	}

	public static boolean isValidType(int id) {
		// Values in range except 0, 1, 3 and 5 are accepted; for example, 2 passes and 101 fails.
		return !isValidRange(id) ? false : id != 0
				&& id != 1 && id != 3
				&& id != 5;
	}

	/**
	 * Validates this item's data through the SyncItemData checks.
	 * 
	 * @return <code>true</code> if this item's data is correct
	 */
	@Override
	public boolean validateData() {
		return super.validateData();
	}

}

/*
 * Maps the integer codes 0 to 3 onto the four constants; fromCode(2) returns SINGLE_INSTANCE and
 * fromCode(4) throws IllegalArgumentException.
 */
package com.pelvitec.calendar;

public enum InstanceType
{
	SINGLE_APPOINTMENT(0),
	MASTER_RECURRING_APPOINTMENT(1),
	SINGLE_INSTANCE(2),
	EXCEPTION(3);
	
	private Integer code;
	
	InstanceType(Integer code)
	{
		this.code = code;
	}
	
	public static InstanceType fromCode(Integer theCode)
	{
		// Checked first because switching on a null Integer would throw NullPointerException when
		// it is unboxed.
		if (theCode == null)
		{
			throw new IllegalArgumentException("Illegal enum const ID; must not be NULL");
		}
		
		InstanceType type;
		
		// Uses literal cases rather than the stored code field, so any code change must be made in
		// both places.
		switch(theCode)
		{
		case 0:
			type = SINGLE_APPOINTMENT;
			break;
		case 1:
			type = MASTER_RECURRING_APPOINTMENT;
			break;
		case 2:
			type = SINGLE_INSTANCE;
			break;
		case 3:
			type = EXCEPTION;
			break;
		default:
			throw new IllegalArgumentException("No enum const found with ID:"+theCode);
		}
		return type;
	}
}

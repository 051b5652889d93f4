/*
 * Each constant sets how many leading and trailing characters LogFormatter keeps visible.
 */
package com.pelvitec.Z7.util;

public enum  MaskRule
{
	NAME(4, 2),
	EMAIL_ADDRESS(3, 6),
	SUBJECT(7, 2),
	IM_BODY(2, 1),
	APPOINTMENT_DESCRIPTION(7, 2),
	APPOINTMENT_LOCATION(5, 1);
	
	MaskRule(final int first, final int last)
	{
		prefixLength = first;
		suffixLength = last;
	}
	
	int prefixLength;
	int suffixLength;
}

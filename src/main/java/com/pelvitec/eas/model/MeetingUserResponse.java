/*
 * Maps the three meeting replies to the fixed integer codes 1, 2 and 3.
 */
package com.pelvitec.eas.model;

public enum MeetingUserResponse {
	ACCEPTED(1), 
	TENTATIVE(2), 
	DECLINED(3);

	private int value;

	private MeetingUserResponse(int i) {
		value = i;
	}

	public Integer getValue() {
		return value;
	}

}

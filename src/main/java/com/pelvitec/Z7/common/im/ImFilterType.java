/*
 * Kinds of id a Z7ImCallbackFilter carries; constant names travel through parcels by name.
 */
package com.pelvitec.Z7.common.im;

public enum ImFilterType {
	IM_FILTER_USER_ID, IM_FILTER_ACCOUNT_ID, IM_FILTER_CHAT_ID
}

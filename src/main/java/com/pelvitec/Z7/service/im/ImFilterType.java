package com.pelvitec.Z7.service.im;

/**
 * This enum specifies the filter type to be used for client instant messaging callbacks invocation.
 */
public enum ImFilterType {
    /** Indicates filtered callbacks based on user identifier. */
    IM_FILTER_USER_ID,
    /** Indicates filtered callbacks based on Z7 account identifier. */
    IM_FILTER_ACCOUNT_ID,
    /** Indicates filtered callbacks based on Z7 chat identifier. */
    IM_FILTER_CHAT_ID;
}

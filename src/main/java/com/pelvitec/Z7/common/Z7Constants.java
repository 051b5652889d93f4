package com.pelvitec.Z7.common;

import com.pelvitec.codes.ResultCodes;

/**
 * Map keys of the requests the scheduler builds for attachment uploads and directory searches.
 * The search keys that the feed search shares are those of ResultCodes.
 */
public interface Z7Constants {

    int SEARCH_QUERY = ResultCodes.SEARCH_QUERY;
    int SEARCH_OFFSET = ResultCodes.SEARCH_START;
    int SEARCH_MAX_RESULTS = ResultCodes.SEARCH_COUNT;
    int MEETING_REQUEST = ResultCodes.KEY_MEETING_REQUEST;
    /** The attachment's full size, under the key AutoUploader puts it in the upload's identifier. */
    int ATTACHMENT_TOTAL_SIZE = ResultCodes.FULL_SIZE;

    // Keys of their own, above the top-level result codes (1024 to 1124)
    int SEARCH_EXTERNAL = (1 << 10) + 201;
    int SEARCH_EXTERNAL_START = (1 << 10) + 202;
    int SEARCH_EXTERNAL_FLAGS = (1 << 10) + 203;
    int SEARCH_EXTERNAL_MODE = (1 << 10) + 204;
    int SEARCH_FULL_DETAILS = (1 << 10) + 205;
    int ACCOUNT_NAME = (1 << 10) + 206;
}

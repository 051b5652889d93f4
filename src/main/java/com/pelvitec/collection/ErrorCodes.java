package com.pelvitec.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * The kind of an error (the first part of an Address). hashCode() is its number: the number the
 * relay sends in an error object, and the N of the err_N_title / err_N_text strings. The numbers
 * share their ranges with Z7.util.ErrorCode: 100-109 transport, 200-206 general, 300-329 account
 * and sign-in (300-303 and 311 name the user), 500-512 requests, 1000s provisioning, 3000s
 * subscription, 4000s attachments.
 */
public final class ErrorCodes
{
    private static final Map<Integer, ErrorCodes> BY_CODE = new HashMap<Integer, ErrorCodes>();

    public static final ErrorCodes OK = new ErrorCodes(0, "OK");

    // Transport level (CommonUtils.isSupportedType: SECOND to TENTH)
    public static final ErrorCodes CONNECTION = new ErrorCodes(100, "CONNECTION");
    public static final ErrorCodes CONNECTION_FAILED = new ErrorCodes(101, "CONNECTION_FAILED");
    public static final ErrorCodes CONNECTION_LOST = new ErrorCodes(102, "CONNECTION_LOST");
    public static final ErrorCodes UNREACHABLE = new ErrorCodes(103, "UNREACHABLE");
    public static final ErrorCodes HOST_NOT_FOUND = new ErrorCodes(104, "HOST_NOT_FOUND");
    public static final ErrorCodes SEND_FAILED = new ErrorCodes(105, "SEND_FAILED");
    public static final ErrorCodes SEND_TIMEOUT = new ErrorCodes(106, "SEND_TIMEOUT");
    public static final ErrorCodes DELIVERY_FAILED = new ErrorCodes(107, "DELIVERY_FAILED");
    public static final ErrorCodes NACK_RECEIVED = new ErrorCodes(108, "NACK_RECEIVED");
    public static final ErrorCodes TIMEOUT = new ErrorCodes(109, "TIMEOUT");
    public static final ErrorCodes SECOND = CONNECTION_FAILED;
    public static final ErrorCodes THIRD = CONNECTION_LOST;
    public static final ErrorCodes FOURTH = UNREACHABLE;
    public static final ErrorCodes FIFTH = HOST_NOT_FOUND;
    public static final ErrorCodes SIXTH = SEND_FAILED;
    public static final ErrorCodes SEVENTH = SEND_TIMEOUT;
    public static final ErrorCodes EIGHTH = DELIVERY_FAILED;
    public static final ErrorCodes NINTH = NACK_RECEIVED;
    public static final ErrorCodes TENTH = TIMEOUT;

    // General
    public static final ErrorCodes GENERAL_ERROR = new ErrorCodes(200, "GENERAL_ERROR");
    public static final ErrorCodes GENERIC = new ErrorCodes(201, "GENERIC");
    public static final ErrorCodes GENERIC_ERROR = new ErrorCodes(202, "GENERIC_ERROR");
    public static final ErrorCodes FAILURE = new ErrorCodes(203, "FAILURE");
    public static final ErrorCodes INTERNAL_ERROR = new ErrorCodes(204, "INTERNAL_ERROR");
    public static final ErrorCodes PROGRAM_ERROR = new ErrorCodes(205, "PROGRAM_ERROR");
    public static final ErrorCodes UNKNOWN = new ErrorCodes(206, "UNKNOWN");

    // Account and sign-in
    public static final ErrorCodes AUTH_FAILED = new ErrorCodes(300, "AUTH_FAILED");
    public static final ErrorCodes WRONG_PASSWORD = new ErrorCodes(301, "WRONG_PASSWORD");
    public static final ErrorCodes AUTHORIZATION_FAILED = new ErrorCodes(302, "AUTHORIZATION_FAILED");
    public static final ErrorCodes INVALID_ACCOUNT_INFO = new ErrorCodes(303, "INVALID_ACCOUNT_INFO");
    public static final ErrorCodes SESSION_INVALID = new ErrorCodes(304, "SESSION_INVALID");
    public static final ErrorCodes KEY_MISMATCH = new ErrorCodes(305, "KEY_MISMATCH");
    public static final ErrorCodes CERT_UNTRUSTED = new ErrorCodes(306, "CERT_UNTRUSTED");
    public static final ErrorCodes UNTRUSTED_ENDPOINT = new ErrorCodes(307, "UNTRUSTED_ENDPOINT");
    public static final ErrorCodes REDIRECT = new ErrorCodes(308, "REDIRECT");
    public static final ErrorCodes POLICY_REQUIRED = new ErrorCodes(309, "POLICY_REQUIRED");
    public static final ErrorCodes REMOTE_WIPE_UNSUPPORTED = new ErrorCodes(310, "REMOTE_WIPE_UNSUPPORTED");
    public static final ErrorCodes NO_ACCOUNT = new ErrorCodes(311, "NO_ACCOUNT");
    public static final ErrorCodes ACCOUNT_REMOVED = new ErrorCodes(312, "ACCOUNT_REMOVED");
    public static final ErrorCodes ALREADY_PRESENT = new ErrorCodes(313, "ALREADY_PRESENT");
    public static final ErrorCodes OPERATION_DENIED = new ErrorCodes(314, "OPERATION_DENIED");
    public static final ErrorCodes MISSING_STATE = new ErrorCodes(315, "MISSING_STATE");
    public static final ErrorCodes REQUIREMENT_FAILED = new ErrorCodes(316, "REQUIREMENT_FAILED");
    public static final ErrorCodes RETRY_ERROR_FIRST = new ErrorCodes(317, "RETRY_ERROR_FIRST");
    public static final ErrorCodes RETRY_ERROR_SECOND = new ErrorCodes(318, "RETRY_ERROR_SECOND");
    public static final ErrorCodes RETRY_ERROR_THIRD = new ErrorCodes(319, "RETRY_ERROR_THIRD");
    public static final ErrorCodes GATEWAY_OVER_TAKEN = new ErrorCodes(320, "GATEWAY_OVER_TAKEN");

    // Requests and data
    public static final ErrorCodes INVALID_REQUEST = new ErrorCodes(500, "INVALID_REQUEST");
    public static final ErrorCodes MALFORMED_REQUEST = new ErrorCodes(501, "MALFORMED_REQUEST");
    public static final ErrorCodes INVALID_DATA = new ErrorCodes(502, "INVALID_DATA");
    public static final ErrorCodes REQUEST_FAILED = new ErrorCodes(503, "REQUEST_FAILED");
    public static final ErrorCodes SUBMIT_FAILED = new ErrorCodes(504, "SUBMIT_FAILED");
    public static final ErrorCodes STORE_FAILED = new ErrorCodes(505, "STORE_FAILED");
    public static final ErrorCodes NOT_AVAILABLE = new ErrorCodes(506, "NOT_AVAILABLE");
    public static final ErrorCodes NOT_SUPPORTED = new ErrorCodes(507, "NOT_SUPPORTED");
    public static final ErrorCodes OPERATION_TIMED_OUT = new ErrorCodes(508, "OPERATION_TIMED_OUT");
    public static final ErrorCodes SIZE_LIMIT_EXCEEDED = new ErrorCodes(509, "SIZE_LIMIT_EXCEEDED");
    public static final ErrorCodes FEED_PROBLEM = new ErrorCodes(510, "FEED_PROBLEM");
    public static final ErrorCodes PING_REQUEST_ERROR = new ErrorCodes(511, "PING_REQUEST_ERROR");
    public static final ErrorCodes PING_SERVICE_ERROR = new ErrorCodes(512, "PING_SERVICE_ERROR");

    // Provisioning
    public static final ErrorCodes NO_CONNECTORS = new ErrorCodes(1000, "NO_CONNECTORS");
    public static final ErrorCodes URL_INVALID = new ErrorCodes(1002, "URL_INVALID");
    public static final ErrorCodes INVALID_URL = new ErrorCodes(1003, "INVALID_URL");
    public static final ErrorCodes UNSUPPORTED_URL = new ErrorCodes(1004, "UNSUPPORTED_URL");
    public static final ErrorCodes URL_NOT_VERIFIED = new ErrorCodes(1005, "URL_NOT_VERIFIED");

    // Subscription
    public static final ErrorCodes SUBSCRIPTION_EXPIRED = new ErrorCodes(3000, "SUBSCRIPTION_EXPIRED");

    // Attachments
    public static final ErrorCodes ATTACHMENT_TOO_LARGE = new ErrorCodes(4002, "ATTACHMENT_TOO_LARGE");

    private final int code;
    private final String name;

    private ErrorCodes(int code, String name)
    {
        this.code = code;
        this.name = name;
        BY_CODE.put(Integer.valueOf(code), this);
    }

    /** The kind with this number; an unknown number gets a kind of its own. */
    public static ErrorCodes fromCode(int code)
    {
        synchronized (BY_CODE)
        {
            ErrorCodes e = BY_CODE.get(Integer.valueOf(code));
            return e != null ? e : new ErrorCodes(code, "ERROR_" + code);
        }
    }

    public int getCode()
    {
        return code;
    }

    @Override
    public int hashCode()
    {
        return code;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ErrorCodes && ((ErrorCodes) o).code == code;
    }

    @Override
    public String toString()
    {
        return name + "(" + code + ")";
    }
}

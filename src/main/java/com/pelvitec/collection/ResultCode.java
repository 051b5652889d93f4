package com.pelvitec.collection;

/**
 * The outcome of an operation as an int code. Zero and positive codes are successes (SUCCESS/OK is
 * 0; NONE, PENDING, CONTINUE... tell how it succeeded); negative codes are errors. A NACK from the
 * transport carries its reason byte in the low 8 bits under the NACK bits (see fromByte); the other
 * errors number from 0x100 up, so getErrorCode never takes them for a NACK reason.
 */
public class ResultCode
{
    private static final int ERR = 0x80000000;

    // Successes
    public static final ResultCode SUCCESS = new ResultCode(0);
    public static final ResultCode OK = SUCCESS;
    public static final ResultCode kStatusNoError = SUCCESS;
    public static final ResultCode NONE = new ResultCode(1);
    public static final ResultCode PENDING = new ResultCode(2);
    public static final ResultCode CONTINUE = new ResultCode(3);
    public static final ResultCode IGNORED = new ResultCode(4);
    public static final ResultCode NOT_HANDLED = new ResultCode(5);
    public static final ResultCode UNHANDLED = new ResultCode(6);
    public static final ResultCode CREATED = new ResultCode(7);
    public static final ResultCode CHANGED = new ResultCode(8);
    public static final ResultCode ADDED = new ResultCode(9);
    public static final ResultCode PRUNED = new ResultCode(10);
    public static final ResultCode CONFLICT_RESOLVED = new ResultCode(11);
    public static final ResultCode DEFAULT_OVERRIDDEN = new ResultCode(12);
    public static final ResultCode PROFILE_UPDATE = new ResultCode(13);
    public static final ResultCode EMPTY = new ResultCode(14);
    public static final ResultCode IN_PROGRESS = new ResultCode(15);

    // Errors
    public static final ResultCode FAILED = new ResultCode(ERR | 0x100 | 1);
    public static final ResultCode FAIL = new ResultCode(ERR | 0x100 | 2);
    public static final ResultCode FAILURE = new ResultCode(ERR | 0x100 | 3);
    public static final ResultCode ERROR = new ResultCode(ERR | 0x100 | 80);
    public static final ResultCode GENERAL_ERROR = new ResultCode(ERR | 0x100 | 4);
    public static final ResultCode kStatusErrorGeneralFailure = GENERAL_ERROR;
    public static final ResultCode NOT_FOUND = new ResultCode(ERR | 0x100 | 5);
    public static final ResultCode ITEM_NOT_FOUND = new ResultCode(ERR | 0x100 | 6);
    public static final ResultCode FILE_NOT_FOUND = new ResultCode(ERR | 0x100 | 7);
    public static final ResultCode NOT_IN_MAP = new ResultCode(ERR | 0x100 | 8);
    public static final ResultCode INVALID = new ResultCode(ERR | 0x100 | 9);
    public static final ResultCode INVALID_DATA = new ResultCode(ERR | 0x100 | 10);
    public static final ResultCode INVALID_ARGUMENT = new ResultCode(ERR | 0x100 | 11);
    public static final ResultCode INVALID_PARAMETER = new ResultCode(ERR | 0x100 | 12);
    public static final ResultCode INVALID_REQUEST = new ResultCode(ERR | 0x100 | 13);
    public static final ResultCode MISSING_VALUE = new ResultCode(ERR | 0x100 | 14);
    public static final ResultCode WRONG_TYPE = new ResultCode(ERR | 0x100 | 15);
    public static final ResultCode UNSUPPORTED = new ResultCode(ERR | 0x100 | 16);
    public static final ResultCode UNSUPPORTED_REQUEST = new ResultCode(ERR | 0x100 | 17);
    public static final ResultCode UNSUPPORTED_TYPE = new ResultCode(ERR | 0x100 | 18);
    public static final ResultCode UNSUPPORTED_TASK = new ResultCode(ERR | 0x100 | 19);
    public static final ResultCode UNSUPPORTED_CODEC = new ResultCode(ERR | 0x100 | 20);
    public static final ResultCode FRAGMENT_UNSUPPORTED = new ResultCode(ERR | 0x100 | 21);
    public static final ResultCode NO_CODEC_STREAM = new ResultCode(ERR | 0x100 | 22);
    public static final ResultCode NO_KEY = new ResultCode(ERR | 0x100 | 23);
    public static final ResultCode DECRYPTION_FAILED = new ResultCode(ERR | 0x100 | 24);
    public static final ResultCode UNCOMPRESS_FAILED = new ResultCode(ERR | 0x100 | 25);
    public static final ResultCode DECODE_ERROR = new ResultCode(ERR | 0x100 | 26);
    public static final ResultCode DESERIALIZATION_FAILED = new ResultCode(ERR | 0x100 | 27);
    public static final ResultCode READ_FAILED = new ResultCode(ERR | 0x100 | 28);
    public static final ResultCode READ_ERROR = new ResultCode(ERR | 0x100 | 29);
    public static final ResultCode WRITE_FAILED = new ResultCode(ERR | 0x100 | 30);
    public static final ResultCode WRITE_ERROR = new ResultCode(ERR | 0x100 | 31);
    public static final ResultCode IO_ERROR = new ResultCode(ERR | 0x100 | 32);
    public static final ResultCode FILE_ACCESS_ERROR = new ResultCode(ERR | 0x100 | 33);
    public static final ResultCode STORAGE_ERROR = new ResultCode(ERR | 0x100 | 34);
    public static final ResultCode OUT_OF_MEMORY = new ResultCode(ERR | 0x100 | 35);
    public static final ResultCode SIZE_LIMIT_EXCEEDED = new ResultCode(ERR | 0x100 | 36);
    public static final ResultCode ITEM_TOO_LARGE = new ResultCode(ERR | 0x100 | 37);
    public static final ResultCode SEND_FAILED = new ResultCode(ERR | 0x100 | 38);
    public static final ResultCode ACK_FAILED = new ResultCode(ERR | 0x100 | 39);
    public static final ResultCode TIMEOUT = new ResultCode(ERR | 0x100 | 40);
    public static final ResultCode TEMPORARY_FAILURE = new ResultCode(ERR | 0x100 | 41);
    public static final ResultCode PERMANENT_FAILURE = new ResultCode(ERR | 0x100 | 42);
    public static final ResultCode RETRY = new ResultCode(ERR | 0x100 | 43);
    public static final ResultCode DEFERRED = new ResultCode(ERR | 0x100 | 44);
    public static final ResultCode DEFER_LIMIT_EXCEEDED = new ResultCode(ERR | 0x100 | 45);
    public static final ResultCode CANCELED = new ResultCode(ERR | 0x100 | 46);
    public static final ResultCode CANCELLED = CANCELED;
    public static final ResultCode ABORTED = new ResultCode(ERR | 0x100 | 47);
    public static final ResultCode REJECTED = new ResultCode(ERR | 0x100 | 48);
    public static final ResultCode ACCESS_DENIED = new ResultCode(ERR | 0x100 | 49);
    public static final ResultCode PASSWORD_FAILURE = new ResultCode(ERR | 0x100 | 50);
    public static final ResultCode CONFLICT = new ResultCode(ERR | 0x100 | 51);
    public static final ResultCode OBSOLETE = new ResultCode(ERR | 0x100 | 52);
    public static final ResultCode OLD_UPDATE = new ResultCode(ERR | 0x100 | 53);
    public static final ResultCode UNCHANGED = new ResultCode(ERR | 0x100 | 54);
    public static final ResultCode TOO_LOW = new ResultCode(ERR | 0x100 | 55);
    public static final ResultCode TOO_HIGH = new ResultCode(ERR | 0x100 | 56);
    public static final ResultCode FLAG_NONE = new ResultCode(ERR | 0x100 | 57);
    public static final ResultCode FLAG_1 = new ResultCode(ERR | 0x100 | 58);
    public static final ResultCode FLAG_2 = new ResultCode(ERR | 0x100 | 59);
    public static final ResultCode FLAG_4 = new ResultCode(ERR | 0x100 | 60);
    public static final ResultCode UNAVAILABLE = new ResultCode(ERR | 0x100 | 61);
    public static final ResultCode NOT_AVAILABLE = new ResultCode(ERR | 0x100 | 62);
    public static final ResultCode REMOTE_NOT_READY = new ResultCode(ERR | 0x100 | 63);
    public static final ResultCode REMOTE_ERROR = new ResultCode(ERR | 0x100 | 64);
    public static final ResultCode RESPONSE_ERROR = new ResultCode(ERR | 0x100 | 65);
    public static final ResultCode LOOKUP_FAILED = new ResultCode(ERR | 0x100 | 66);
    public static final ResultCode ID_FAILED = new ResultCode(ERR | 0x100 | 67);
    public static final ResultCode UNKNOWN_ENDPOINT = new ResultCode(ERR | 0x100 | 68);
    public static final ResultCode NO_CONNECTION = new ResultCode(ERR | 0x100 | 69);
    /** What a task waiting for a connection answers (Z7ClientTask.prepareRun), so TaskDispatcher defers it. */
    public static final ResultCode NEEDS_CONNECTION = DEFERRED;
    public static final ResultCode CONNECTION_FAILURE = new ResultCode(ERR | 0x100 | 71);
    public static final ResultCode DISCONNECTED = new ResultCode(ERR | 0x100 | 72);
    public static final ResultCode RESET_CONNECTION = new ResultCode(ERR | 0x100 | 73);
    public static final ResultCode SOCKET_RESET_REQUIRED = new ResultCode(ERR | 0x100 | 74);
    public static final ResultCode NO_NETWORK = new ResultCode(ERR | 0x100 | 75);
    public static final ResultCode NO_SIM_CARD = new ResultCode(ERR | 0x100 | 76);
    public static final ResultCode VALIDATION_REQUIRED = new ResultCode(ERR | 0x100 | 77);
    public static final ResultCode REQUIREMENT_FAILED = new ResultCode(ERR | 0x100 | 78);
    public static final ResultCode PAUSED = new ResultCode(ERR | 0x100 | 79);
    public static final ResultCode SOCKET_ERROR = new ResultCode(ERR | 0x100 | 81);
    public static final ResultCode UPGRADE_REQUIRED = new ResultCode(ERR | 0x100 | 82);

    /** A NACK from the transport; fromByte adds the NACK's reason byte to it. */
    public static final ResultCode NACK = new ResultCode(ERR | 0x10000);
    public static final ResultCode NACK_RECEIVED = NACK;

    private final int code;

    public ResultCode(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public int getValue()
    {
        return code;
    }

    public int code()
    {
        return code;
    }

    /** The code for a NACK received with the given reason byte. */
    public static ResultCode fromByte(byte reason)
    {
        return new ResultCode(NACK.code | (reason & 0xFF));
    }

    public static boolean isError(ResultCode rc)
    {
        return rc != null && rc.code < 0;
    }

    public static boolean isFailure(ResultCode rc)
    {
        return isError(rc);
    }

    public static boolean failed(ResultCode rc)
    {
        return isError(rc);
    }

    public static boolean isSuccess(ResultCode rc)
    {
        return rc != null && rc.code >= 0;
    }

    public static boolean isOk(ResultCode rc)
    {
        return isSuccess(rc);
    }

    public static boolean succeeded(ResultCode rc)
    {
        return isSuccess(rc);
    }

    /** True while the work may go on: any success. */
    public static boolean isContinue(ResultCode rc)
    {
        return isSuccess(rc);
    }

    /** An error ends the work at once; a success may still wait for its reply. */
    public static boolean isFinal(ResultCode rc)
    {
        return isError(rc);
    }

    public static boolean isNack(ResultCode rc)
    {
        return rc != null && (rc.code & NACK.code) == NACK.code;
    }

    public static boolean isTransportError(ResultCode rc)
    {
        return isNack(rc);
    }

    /** The reason byte of a NACK. */
    public static int getTransportCode(ResultCode rc)
    {
        return rc.code & 0xFF;
    }

    /** The error number without the error and NACK bits. */
    public static int getErrorCode(ResultCode rc)
    {
        return rc.code & 0xFFFF;
    }

    public static boolean isDeferred(ResultCode rc)
    {
        return DEFERRED.equals(rc) || DEFER_LIMIT_EXCEEDED.equals(rc);
    }

    /** Errors that may pass when tried again: transport and connection failures, time-outs. */
    public static boolean isTemporaryError(ResultCode rc)
    {
        return isNack(rc) || TEMPORARY_FAILURE.equals(rc) || TIMEOUT.equals(rc) || RETRY.equals(rc)
            || SEND_FAILED.equals(rc) || ACK_FAILED.equals(rc) || NO_CONNECTION.equals(rc) || DISCONNECTED.equals(rc)
            || CONNECTION_FAILURE.equals(rc) || SOCKET_ERROR.equals(rc) || REMOTE_NOT_READY.equals(rc) || DEFERRED.equals(rc);
    }

    public static boolean isRetryable(ResultCode rc)
    {
        return isTemporaryError(rc);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ResultCode && ((ResultCode) o).code == code;
    }

    @Override
    public int hashCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return code < 0 ? "error " + (isNack(this) ? "nack " + getTransportCode(this) : String.valueOf(getErrorCode(this))) : String.valueOf(code);
    }
}

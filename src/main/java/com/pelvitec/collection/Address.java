package com.pelvitec.collection;

/**
 * An error: its kind, the result code of the failed step, a description and the cause. Replies
 * carry it under key 1 (none there means success); tasks keep it as their error and methods throw
 * it.
 */
public class Address extends Exception
{
    private final ErrorCodes code;
    private final ResultCode result;
    private final String description;

    public Address(ErrorCodes code)
    {
        this(code, ResultCode.FAILED, null, null);
    }

    public Address(ErrorCodes code, String description)
    {
        this(code, ResultCode.FAILED, description, null);
    }

    public Address(ErrorCodes code, ResultCode result)
    {
        this(code, result, null, null);
    }

    public Address(ErrorCodes code, ResultCode result, String description)
    {
        this(code, result, description, null);
    }

    public Address(ErrorCodes code, ResultCode result, String description, Throwable cause)
    {
        super(description, cause);
        this.code = code;
        this.result = result;
        this.description = description;
    }

    /** The exception itself when it is an Address, else an internal error that it caused. */
    public static Address fromException(Exception e)
    {
        return e instanceof Address ? (Address) e : new Address(ErrorCodes.INTERNAL_ERROR, ResultCode.FAILED, e.getMessage(), e);
    }

    public ErrorCodes getCode()
    {
        return code;
    }

    public ErrorCodes getErrorCode()
    {
        return code;
    }

    public ErrorCodes getValue()
    {
        return code;
    }

    public ResultCode getResult()
    {
        return result;
    }

    public ResultCode getResultCode()
    {
        return result;
    }

    public ResultCode toResultCode()
    {
        return result;
    }

    public String getDescription()
    {
        return description;
    }

    /** The text that the error message puts in place of its "{0}". */
    public String getArgument()
    {
        return description;
    }

    public ErrorCodes getFirst()
    {
        return code;
    }

    public ResultCode getSecond()
    {
        return result;
    }

    public String getThird()
    {
        return description;
    }

    public Throwable getFourth()
    {
        return getCause();
    }

    @Override
    public String toString()
    {
        return "Error " + code + ", result " + result + (description != null ? ": " + description : "");
    }
}

/*
 * An unchecked exception that carries a numeric error code beside the message and an optional
 * cause. Subclasses override getExceptionName to change the label in toString. For example,
 * EasAuthorizationException(401, "Authorization Error: 401") prints as
 * EasAuthorizationException{code=401,msg=Authorization Error: 401,}. The trailing comma stays when
 * there is no cause, because the cause part is appended only when it is non-null.
 */
package com.pelvitec.eas;

public class EasException extends RuntimeException
{
    private int errorCode;

    public EasException(int errorCode, String errorMessage)
    {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public EasException(int errorCode, String errorMessage, Throwable t)
    {
        super(errorMessage, t);
        this.errorCode = errorCode;
    }

    public EasException(int errorCode, Throwable t)
    {
        super(t);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getExceptionName()
    {
        return "EasException";
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getExceptionName()).append('{');
        builder.append("code=").append(errorCode).append(',');
        builder.append("msg=").append(getMessage()).append(',');

        if (getCause() != null)
        {
            builder.append("cause=").append(getCause());
        }

        builder.append('}');
        return builder.toString();
    }
}

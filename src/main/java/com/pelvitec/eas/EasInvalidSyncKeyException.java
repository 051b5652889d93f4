/*
 * An EasException with a fixed message, so callers supply only the error code.
 */
package com.pelvitec.eas;

public class EasInvalidSyncKeyException extends EasException
{
    public EasInvalidSyncKeyException(int errorCode)
    {
        super(errorCode, "Invalid sync key");
    }

    public String getExceptionName()
    {
        return "EasInvalidSyncKeyException";
    }
}

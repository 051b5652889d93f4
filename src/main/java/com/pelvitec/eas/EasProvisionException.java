/*
 * An EasException that EasHttpUtils.throwIfProvisionError raises for codes 449 and 403.
 */
package com.pelvitec.eas;

public class EasProvisionException extends EasException
{
    public EasProvisionException(int errorCode, String errorMessage)
    {
        super(errorCode, errorMessage);
    }

    public String getExceptionName()
    {
        return "EasProvisionException";
    }
}

/*
 * An EasException for authorization failures, with its own name at the start of toString output.
 */
package com.pelvitec.eas;

public class EasAuthorizationException extends EasException
{
    public EasAuthorizationException(int errorCode, String errorMessage)
    {
        super(errorCode, errorMessage);
    }

    public String getExceptionName()
    {
        return "EasAuthorizationException";
    }
}

/*
 * IOException carrying the WbxmlReader involved, kept in the package-visible request field.
 */
package com.pelvitec.wbxml;

import java.io.IOException;

public class WbxmlReadException extends IOException
{
    final WbxmlReader request;
    
    public WbxmlReadException(WbxmlReader request)
    {
        this.request = request;
    }
}

/*
 * IOException carrying a WbxmlReader in the package-visible request field.
 */
package com.pelvitec.wbxml;

import java.io.IOException;

public class WbxmlWriteException extends IOException
{
    final WbxmlReader request;
    
    public WbxmlWriteException(WbxmlReader request)
    {
        this.request = request;
    }
}

/*
 * setOutput points the inherited writer at the buffer field; toBytes returns a copy of everything
 * written so far.
 */
package com.pelvitec.wbxml;

import java.io.ByteArrayOutputStream;

/**
 * Writes WBXML into an in-memory buffer.
 */
public class WbxmlWriter extends WbxmlBase
{
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public WbxmlWriter()
    {
    	this(true);
    }
    
    public WbxmlWriter(boolean withHeader)
    {
        // The field initializer has already run, so buffer is non-null here.
        setOutput(buffer);
    }
    
    @Override
    public String toString()
    {
        return buffer.toString();
    }
    
    public byte [] toBytes()
    {
        return buffer.toByteArray();
    }
}

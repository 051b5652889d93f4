package com.pelvitec.wbxml;

import java.io.IOException;
import java.io.OutputStream;

/**
 * WBXML 1.3 encoder for ActiveSync documents. A tag value is page * 64 + token; the page is
 * switched whenever a tag of another page is written. A start tag is held back until its first
 * child or text is written, so an element closed at once goes out as an empty tag.
 */
public class WbxmlBase
{
    static final int SWITCH_PAGE = 0x00;
    static final int END = 0x01;
    static final int STR_I = 0x03;
    static final int CONTENT = 0x40;

    private OutputStream out;
    private int page;
    private int pending = -1;

    public void setOutput(OutputStream out)
    {
        this.out = out;
        page = 0;
        pending = -1;
        try
        {
            // version 1.3, unknown public id, UTF-8, empty string table
            out.write(new byte[] {0x03, 0x01, 0x6a, 0x00});
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public WbxmlBase startTag(int tag) throws IOException
    {
        flush(true);
        pending = tag;
        return this;
    }

    public WbxmlBase endTag() throws IOException
    {
        if (pending >= 0)
        {
            flush(false);
        }
        else
        {
            out.write(END);
        }
        return this;
    }

    /**
     * Null text leaves the element empty.
     */
    public WbxmlBase text(String text) throws IOException
    {
        flush(true);
        if (text == null)
        {
            return this;
        }
        out.write(STR_I);
        out.write(text.getBytes("UTF-8"));
        out.write(0);
        return this;
    }

    /**
     * A null value writes the element empty.
     */
    public WbxmlBase writeTag(int tag, String value) throws IOException
    {
        startTag(tag);
        if (value != null)
        {
            text(value);
        }
        return endTag();
    }

    public WbxmlBase writeTag(int tag, int value) throws IOException
    {
        return writeTag(tag, String.valueOf(value));
    }

    public WbxmlBase tag(int tag, String value) throws IOException
    {
        return writeTag(tag, value);
    }

    public WbxmlBase writeText(int tag, String value) throws IOException
    {
        return writeTag(tag, value);
    }

    public WbxmlBase emptyTag(int tag) throws IOException
    {
        return startTag(tag).endTag();
    }

    public WbxmlBase writeCode(int tag) throws IOException
    {
        return emptyTag(tag);
    }

    public WbxmlBase switchPage(int newPage) throws IOException
    {
        flush(true);
        if (newPage != page)
        {
            out.write(SWITCH_PAGE);
            out.write(newPage);
            page = newPage;
        }
        return this;
    }

    public void endDocument() throws IOException
    {
        flush(true);
        out.flush();
    }

    public void finish() throws IOException
    {
        endDocument();
    }

    private void flush(boolean content) throws IOException
    {
        if (pending < 0)
        {
            return;
        }
        int tag = pending;
        pending = -1;
        switchPage(tag >> 6);
        out.write((tag & 0x3f) | (content ? CONTENT : 0));
    }
}

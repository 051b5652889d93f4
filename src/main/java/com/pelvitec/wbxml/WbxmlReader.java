package com.pelvitec.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * WBXML pull reader for ActiveSync documents. nextTag returns the next start tag as
 * page * 64 + token, and 3 for the end of the element being read; with 0 as argument end tags are
 * passed over and 3 means the end of the document.
 */
public class WbxmlReader
{
    public static final int END = 3;

    public int tag;
    public int currentTag;

    private InputStream in;
    private int page;
    private byte[] strings = new byte[0];
    private boolean empty;
    /**
     * The text that nextTag passed over last, for elements that hold either text or elements.
     */
    protected String skippedText;

    public void setInput(InputStream in) throws IOException
    {
        this.in = in;
        page = 0;
        empty = false;
        readByte(); // version
        int publicId = readInt32();
        if (publicId == 0)
        {
            readInt32(); // public id given as a string table index
        }
        readInt32(); // charset, UTF-8 assumed
        strings = new byte[readInt32()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = (byte) readByte();
        }
    }

    public void open(InputStream in) throws IOException
    {
        setInput(in);
    }

    /**
     * Reads the document element and fails unless it is the given tag.
     */
    public void readHeader(int root) throws IOException
    {
        expectTag(root);
    }

    public void expectTag(int expected) throws IOException
    {
        if (nextTag(0) != expected)
        {
            throw new WbxmlReadException(this);
        }
    }

    public int nextTag(int ending) throws IOException
    {
        empty = false;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (true)
        {
            int b = in.read();
            if (b < 0)
            {
                if (ending == 0)
                {
                    return END;
                }
                throw new WbxmlReadException(this);
            }
            if (b == WbxmlBase.SWITCH_PAGE)
            {
                page = readByte();
            }
            else if (b == WbxmlBase.END)
            {
                if (ending != 0)
                {
                    return END;
                }
            }
            else if (readValue(b, text))
            {
                skippedText = new String(text.toByteArray(), "UTF-8");
                text.reset();
            }
            else
            {
                if ((b & 0x80) != 0 || (b & 0x3f) < 5)
                {
                    // attributes, literals, extensions and PIs are not used by ActiveSync
                    throw new WbxmlReadException(this);
                }
                empty = (b & WbxmlBase.CONTENT) == 0;
                tag = currentTag = (page << 6) | (b & 0x3f);
                return tag;
            }
        }
    }

    /**
     * True when the element that nextTag returned last was written as an empty tag.
     */
    public boolean isEmptyElement()
    {
        return empty;
    }

    /**
     * Reads the text of the current element up to its end tag; an empty element gives "".
     */
    public String readText() throws IOException
    {
        return new String(readBytes(), "UTF-8");
    }

    public byte[] readBytes() throws IOException
    {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        if (empty)
        {
            empty = false;
            return value.toByteArray();
        }
        while (true)
        {
            int b = readByte();
            if (b == WbxmlBase.END)
            {
                return value.toByteArray();
            }
            if (b == WbxmlBase.SWITCH_PAGE)
            {
                page = readByte();
            }
            else if (!readValue(b, value))
            {
                throw new WbxmlReadException(this);
            }
        }
    }

    public String readString() throws IOException
    {
        return readText();
    }

    public String getValue() throws IOException
    {
        return readText();
    }

    public int readInt() throws IOException
    {
        return Integer.parseInt(readText().trim());
    }

    public int getValueInt() throws IOException
    {
        return readInt();
    }

    /**
     * Passes over the current element with all that it holds.
     */
    public void skipTag() throws IOException
    {
        if (empty)
        {
            empty = false;
            return;
        }
        int depth = 1;
        while (depth > 0)
        {
            int b = readByte();
            if (b == WbxmlBase.END)
            {
                depth--;
            }
            else if (b == WbxmlBase.SWITCH_PAGE)
            {
                page = readByte();
            }
            else if (!readValue(b, null) && (b & WbxmlBase.CONTENT) != 0)
            {
                depth++;
            }
        }
    }

    public void skip() throws IOException
    {
        skipTag();
    }

    /**
     * Reads a text token (inline, table, entity or opaque) into value when b starts one.
     */
    private boolean readValue(int b, ByteArrayOutputStream value) throws IOException
    {
        ByteArrayOutputStream sink = value != null ? value : new ByteArrayOutputStream();
        switch (b)
        {
            case 0x03: // STR_I
                for (int c = readByte(); c != 0; c = readByte())
                {
                    sink.write(c);
                }
                return true;
            case 0x83: // STR_T
                for (int i = readInt32(); i < strings.length && strings[i] != 0; i++)
                {
                    sink.write(strings[i]);
                }
                return true;
            case 0x02: // ENTITY
                sink.write(new String(Character.toChars(readInt32())).getBytes("UTF-8"));
                return true;
            case 0xc3: // OPAQUE
                int length = readInt32();
                for (int i = 0; i < length; i++)
                {
                    sink.write(readByte());
                }
                return true;
            default:
                return false;
        }
    }

    private int readByte() throws IOException
    {
        int b = in.read();
        if (b < 0)
        {
            throw new WbxmlReadException(this);
        }
        return b;
    }

    private int readInt32() throws IOException
    {
        int result = 0;
        int b;
        do
        {
            b = readByte();
            result = (result << 7) | (b & 0x7f);
        }
        while ((b & 0x80) != 0);
        return result;
    }
}

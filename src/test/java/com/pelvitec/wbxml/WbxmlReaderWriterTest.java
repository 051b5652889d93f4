package com.pelvitec.wbxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class WbxmlReaderWriterTest
{
    private static WbxmlReader reader(int... bytes) throws IOException
    {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            b[i] = (byte) bytes[i];
        }
        WbxmlReader r = new WbxmlReader();
        r.setInput(new ByteArrayInputStream(b));
        return r;
    }

    @Test
    public void writerEncodesPagesContentTextAndEmptyTags() throws IOException
    {
        WbxmlWriter w = new WbxmlWriter();
        // FolderSync (page 7) holding SyncKey "0", then Sync (page 0) with an empty GetChanges
        w.startTag(470).writeTag(466, "0").endTag();
        w.startTag(5).emptyTag(19).writeTag(21, 512).endTag().endDocument();
        assertArrayEquals(new byte[] {3, 1, 0x6a, 0,
                0, 7, 0x56, 0x52, 3, '0', 0, 1, 1,
                0, 0, 0x45, 0x13, 0x55, 3, '5', '1', '2', 0, 1, 1}, w.toBytes());
    }

    @Test
    public void readerRoundTripsWhatTheWriterWrites() throws IOException
    {
        WbxmlWriter w = new WbxmlWriter();
        w.startTag(0x345).writeTag(0x347, 2).startTag(0x349).writeTag(0x34a, "inbox")
            .writeTag(0x34a, "\u00e9t\u00e9").endTag().emptyTag(0x34d).endTag().endDocument();
        WbxmlReader r = new WbxmlReader();
        r.setInput(new ByteArrayInputStream(w.toBytes()));
        assertEquals(0x345, r.nextTag(0));
        assertEquals(0x347, r.nextTag(0));
        assertEquals(2, r.readInt());
        assertEquals(0x349, r.nextTag(0));
        assertEquals(0x34a, r.nextTag(0x349));
        assertEquals("inbox", r.readText());
        assertEquals(0x34a, r.nextTag(0x349));
        assertEquals("\u00e9t\u00e9", r.readText());
        assertEquals(WbxmlReader.END, r.nextTag(0x349));
        assertEquals(0x34d, r.nextTag(0));
        assertEquals("", r.readText());
        assertEquals(WbxmlReader.END, r.nextTag(0));
    }

    @Test
    public void readerDecodesStringTableEntityOpaqueAndSkipsNestedElements() throws IOException
    {
        // string table "ab\0", root 0x45 holding: 0x4b with STR_T 0, 0x4c with ENTITY 'x' and
        // OPAQUE "yz", an element 0x4d nesting 0x4e and 0x0f, then an empty 0x0e
        WbxmlReader r = reader(3, 1, 0x6a, 3, 'a', 'b', 0,
                0x45, 0x4b, 0x83, 0, 1, 0x4c, 2, 'x', 0xc3, 2, 'y', 'z', 1,
                0x4d, 0x4e, 3, 'q', 0, 1, 0x0f, 1, 0x0e, 1);
        r.readHeader(5);
        assertEquals(11, r.nextTag(0));
        assertEquals("ab", r.readString());
        assertEquals(12, r.nextTag(0));
        assertEquals("xyz", r.getValue());
        assertEquals(13, r.nextTag(0));
        r.skipTag();
        assertEquals(14, r.nextTag(5));
        r.skipTag();
        assertEquals(WbxmlReader.END, r.nextTag(5));
    }

    @Test
    public void readerRejectsWrongRootTruncationAndAttributes() throws IOException
    {
        try
        {
            reader(3, 1, 0x6a, 0, 0x46, 1).expectTag(5);
            fail();
        }
        catch (WbxmlReadException expected)
        {
        }
        WbxmlReader r = reader(3, 1, 0x6a, 0, 0x45, 0x4b, 3, 'a');
        r.nextTag(0);
        r.nextTag(0);
        try
        {
            r.readText();
            fail();
        }
        catch (WbxmlReadException expected)
        {
        }
        try
        {
            reader(3, 1, 0x6a, 0, 0xc5).nextTag(0);
            fail();
        }
        catch (WbxmlReadException expected)
        {
        }
    }
}

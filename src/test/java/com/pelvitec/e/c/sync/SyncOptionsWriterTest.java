package com.pelvitec.e.c.sync;

import static org.junit.Assert.assertEquals;

import com.pelvitec.wbxml.WbxmlReader;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SyncOptionsWriterTest {

    @Test
    public void legacyProtocolWithNoSizeLimitAsksForTheLargestTruncation() throws Exception {
        // "No limit" in the account's size setting is -1 KB
        SyncProperties noLimit = new SyncProperties(7, -1 * 1024);
        WbxmlWriter w = new WbxmlWriter();
        w.startTag(5);
        new SyncOptionsWriter(noLimit, true).writeOptions(w);
        w.endTag().endDocument();

        WbxmlReader r = new WbxmlReader();
        r.setInput(new ByteArrayInputStream(w.toBytes()));
        assertEquals(5, r.nextTag(0));
        assertEquals(21, r.nextTag(5));
        r.readText();
        assertEquals(23, r.nextTag(5));
        assertEquals(24, r.nextTag(23));
        r.readText();
        assertEquals(25, r.nextTag(23));
        // index 8 of the 2.5 truncation sizes: the whole body
        assertEquals("8", r.readText());
    }
}

package com.pelvitec.e.c.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class SyncRequestWriterTest {

    private static WbxmlWriter collection(String key, int status) throws Exception {
        WbxmlWriter w = new WbxmlWriter();
        w.startTag(5).startTag(28).startTag(15)
            .writeTag(11, key).writeTag(18, "7").writeTag(14, status);
        return w;
    }

    @Test
    public void emailSyncResponseWithAddsChangesAndDeletes() throws Exception {
        WbxmlWriter w = collection("5", 1);
        w.startTag(22)
            .startTag(7).writeTag(13, "7:1").startTag(29)
                .writeTag(148, "Hello").writeTag(152, "\"Dave C\" <dave@example.com>")
                .writeTag(150, "a@example.com, b@example.com").writeTag(149, "0")
                .startTag(1098).writeTag(1094, "1").writeTag(1100, 120).emptyTag(1101).writeTag(1099, "Hi").endTag()
            .endTag().endTag()
            .startTag(8).writeTag(13, "7:2").startTag(29).writeTag(149, "1").endTag().endTag()
            .startTag(9).writeTag(13, "7:3").endTag()
            .startTag(33).writeTag(13, "7:4").endTag()
        .endTag();
        w.emptyTag(20).endTag().endTag().endTag().endDocument();

        SyncResponse response = new SyncResponse();
        response.setKey("4");
        SyncRequestWriter parser = new SyncRequestWriter();
        assertTrue(parser.parse(response, new ByteArrayInputStream(w.toBytes())));
        assertFalse(parser.isFinished());
        assertEquals("5", response.getKey());

        List<EmailMessage> added = response.getContent().getNewItems();
        assertEquals(1, added.size());
        EmailMessage mail = added.get(0);
        assertEquals("7:1", mail.getServerId());
        assertEquals("7", mail.getParentId());
        assertEquals("Hello", mail.getSubject());
        assertEquals("dave@example.com", mail.getFrom().getAddress());
        assertEquals("Dave C", mail.getFrom().getName());
        assertEquals(2, mail.getTo().length);
        assertEquals("Hi", mail.getText());
        assertEquals(118, mail.getMissingBodySize());

        List<EmailMessage> changed = response.getContent().getUpdatedItems();
        assertEquals("7:2", changed.get(0).getServerId());
        List<ServerItem> deleted = response.getContent().getDeletedItems();
        assertEquals(2, deleted.size());
        assertEquals("7:3", deleted.get(0).getServerId());
        assertEquals("7:4", deleted.get(1).getServerId());
    }

    @Test
    public void moreAvailableWithoutNewKeyFinishesAndBadKeyThrows() throws Exception {
        WbxmlWriter w = collection("4", 1);
        w.emptyTag(20).endTag().endTag().endTag().endDocument();
        SyncResponse response = new SyncResponse();
        response.setKey("4");
        SyncRequestWriter parser = new SyncRequestWriter();
        assertTrue(parser.parse(response, new ByteArrayInputStream(w.toBytes())));
        assertTrue(parser.isFinished());

        w = collection("4", 3);
        w.endTag().endTag().endTag().endDocument();
        try {
            new SyncRequestWriter().parse(new SyncResponse(), new ByteArrayInputStream(w.toBytes()));
            fail();
        } catch (EasInvalidSyncKeyException expected) {
        }
    }
}
